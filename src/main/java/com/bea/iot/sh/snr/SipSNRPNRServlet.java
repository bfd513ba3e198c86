/*
 * Handles SIP MESSAGE requests that ask for an Sh subscription and answers each with a SIP
 * response. init reads the profile service from a servlet context attribute, and the server name
 * and service indication from init parameters. doMessage then runs ShSNRHandler with the To header
 * as user, the Subject header as request type and the application session id as call id. Failures
 * become a 400 whose Reason header carries the cause. Profile updates arrive through update, which
 * logs them.
 */
package com.bea.iot.sh.snr;

import com.bea.iot.sh.DiameterHelper;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileService;
import com.bea.wcp.profile.ProfileSubscription;

import java.io.IOException;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

@SuppressWarnings("serial")
public class SipSNRPNRServlet extends SipServlet implements ProfileListener {
    protected static Logger logger = Logger.getLogger(SipSNRPNRServlet.class.getName());
    private ProfileService psvc;
    /**
     * Overwritten by every doMessage call, so it holds the application session of the latest
     * request.
     */
    private SipApplicationSession sipAppSession;
    private String serverName;
    private String serviceName;
    private static final long serialVersionUID = 1L;

    public void init() {
        psvc = (ProfileService) getServletContext().getAttribute("com.bea.wcp.profile.ProfileService");
        serverName = getServletContext().getInitParameter("serverName");
        serviceName = getServletContext().getInitParameter("serviceIndication");
        log("Using serverName=" + serverName + ", and serviceName=" + serviceName);
    }
    
    protected void doMessage(SipServletRequest req) throws IOException {
        String reason = "";
        // The 200 is built up front with Expires 3500. It is sent from the finally block only when
        // reason is still empty.
        SipServletResponse res1 = req.createResponse(SipServletResponse.SC_OK);
        res1.setExpires(3500);
        this.sipAppSession = req.getApplicationSession();
        // No HTTP session is passed; the handler's subscribe path does not read it.
        ShSNRHandler notifier = new ShSNRHandler(psvc,null,serviceName,serverName, req.getApplicationSession(),req.getApplicationSession().getId());
        try {
            // getExpires returns -1 when the request has no Expires header. Such a request takes
            // the un-subscription branch, which only logs and is answered with the 200.
            if (req.getExpires() > 0) {
                logger.debug("Subscription requested. Selected user is "+req.getTo().toString()+", and expires header is " +req.getExpires());
                notifier.runTest(req.getTo().toString(), req.getHeader("Subject"));
            }
            else if (req.getExpires() <= 0) {
                logger.debug("Un-Subscription requested: expires header is " +req.getExpires());
                logger.debug("*************** NOT YET IMPLEMENTED ***************");
            }
        }
        catch (ProfileException e) {
            // reason becomes the result code text. For other exceptions, such as a non-numeric
            // Subject, it becomes the message. A null message also leads to the 400 branch, since
            // only an empty string counts as success.
            MessageException me = (MessageException) e.getCause();
            ResultCode rc = me.getResultCode();
            logger.debug("Exception - Diameter Result Code is: " + rc.toString());
            reason = rc.toString();
        }
        catch (Exception e) {
            logger.debug("Exception: " + e.getMessage());
            reason = e.getMessage();
        }
        finally {
            if ("".equals(reason)) {
                res1.send();
            } else {
                SipServletResponse res2 = req.createResponse(SipServletResponse.SC_BAD_REQUEST);
                res2.setHeader("Reason", reason);
                res2.send();
            }
        }
    }

    public void update(ProfileSubscription subscription, Document document) {
        try {
            logger.debug("The Profile is updated. More info:"+ subscription.getInfo().toString());
            logger.debug("Received document: \n"+DiameterHelper.toString(document.getDocumentElement()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  
}
