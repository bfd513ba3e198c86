/*
 * Answers SIP MESSAGE requests by subscribing, through the profile service from the servlet
 * context, to three Sh documents for the user in the To header: repository data for IOTService,
 * IMS user state and S-CSCF name. A positive Expires gets a 200 after all three subscriptions, and
 * any other value gets a 501. Each update callback prints the document and cancels that
 * subscription.
 */
package com.bea.iot.sh.snr;

import com.bea.iot.sh.DiameterHelper;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileService;
import com.bea.wcp.profile.ProfileSubscription;

import java.io.IOException;

import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

@SuppressWarnings("serial")
public class SubscribeServlet extends SipServlet implements ProfileListener {

    private ProfileService psvc;
    protected static Logger logger = Logger.getLogger(SubscribeServlet.class.getName());
    private static final long serialVersionUID = 1L;



    public SubscribeServlet() {
    }
    public void init() {
        psvc = (ProfileService) getServletContext().getAttribute("com.bea.wcp.profile.ProfileService");

    }
    
    protected void doMessage(SipServletRequest req)
            throws IOException {
        String docSel = "sh://" + req.getTo() + "/RepositoryData/IOTService";
        String docSel2 = "sh://" + req.getTo() + "/IMSUserState/";
        String docSel3 = "sh://" + req.getTo() + "/S-CSCFName/";

        if ( req.getExpires() > 0 ) {
            logger.info("Subscription requested. Selected user is "+req.getTo().toString()+", and expires header is " +req.getExpires());
            // The three subscriptions run in order, each with a null third argument. If one
            // throws, the later ones and the 200 response are skipped.
            ProfileSubscription profSub = psvc.subscribe(req.getApplicationSession(),docSel,null);
            logger.info("ps.getDocumentSelector(): "+ profSub.getDocumentSelector());
            ProfileSubscription profSub2 = psvc.subscribe(req.getApplicationSession(),docSel2,null);
            logger.info("ps.getDocumentSelector(): "+ profSub2.getDocumentSelector());
            ProfileSubscription profSub3 = psvc.subscribe(req.getApplicationSession(),docSel3,null);
            logger.info("ps.getDocumentSelector(): "+ profSub3.getDocumentSelector());
            req.createResponse(SipServletResponse.SC_OK).send();
        }
        else {
            req.createResponse(SipServletResponse.SC_NOT_IMPLEMENTED).send();
        }
    }

    public void update(ProfileSubscription subscription, Document document) {
        try {
            System.out.println("State updated:"+"\n "+DiameterHelper.toString(document));
            System.out.println("Going to unsubscribe...");
            // Reached only when the document converts to text. A TransformerException skips the
            // cancel and only prints the message and stack trace.
            subscription.cancel();

        } catch (TransformerException e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        
    }

}
