/*
 * Serves an HTTP GET that starts an Sh subscription and then redirects the browser. doGet calls
 * getDataFromTheRequest. It then hands the inherited profile service, HTTP session, service
 * indication and server name, plus a new SIP application session, to ShSNRHandler. Any Diameter
 * result code is recorded in the HTTP session before the redirect to nextPage. As a
 * ProfileListener it also receives update callbacks, which it only logs.
 */
package com.bea.iot.sh.snr;

import com.bea.iot.sh.DiameterBaseServlet;
import com.bea.iot.sh.DiameterHelper;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileListener;
import com.bea.wcp.profile.ProfileSubscription;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ShSNRServlet extends DiameterBaseServlet implements ProfileListener {

    private static final long serialVersionUID = 1L;
    protected static Logger logger = Logger.getLogger(ShSNRServlet.class.getName());

    
    public ShSNRServlet() {
        super();
    }

    public void init () throws ServletException{
        super.init();
        logger.info(" initi");
    }
    
    /**
     * Synchronized because inherited instance fields such as httpSession are shared by every
     * request to this servlet. The call id is always "1", and each GET creates a fresh application
     * session for the subscription.
     */
    protected synchronized void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException {
        getDataFromTheRequest (req);
        String theSNRServletCallId= String.valueOf(1L);
        ShSNRHandler shSNR= new ShSNRHandler(ps, httpSession, serviceIndication, serverName, this.theSipFactory.createApplicationSession(),theSNRServletCallId);
        try {
            shSNR.runTest(req.getParameter("userName"), req.getParameter("requestType"));
        }catch (ProfileException e){
           // The cause is cast to MessageException to read its result code. That code is stored as
           // diameterRc and the message as Exception. Other failures, including a non-numeric
           // requestType, are only logged, and in every case the redirect below still runs.
           MessageException me =(MessageException) e.getCause();
           ResultCode rc = me.getResultCode();
           httpSession.setAttribute("diameterRc", rc.toString());
           httpSession.setAttribute("Exception", e.getMessage());
           logger.error("Exception - Diameter Result Code is: "+rc.toString());
        }catch (Exception e){
            logger.error("Generic Error: "+e.getMessage());
            e.printStackTrace();
        }
        String theNextPage = req.getParameter("nextPage");
        logger.debug("Redirect to the nextPage: "+theNextPage);
        
        res.sendRedirect(localRedirectTarget(req, theNextPage));
    }

    private static String localRedirectTarget(HttpServletRequest req, String target) {
        if (target != null) {
            try {
                URI uri = new URI(target);
                if (uri.getScheme() == null && uri.getAuthority() == null && !target.startsWith("//")) {
                    return target;
                }
            } catch (URISyntaxException e) {
                logger.debug("Invalid nextPage: " + e.getMessage());
            }
        }
        return req.getContextPath() + "/";
    }

    @Override
    public void update(ProfileSubscription subscription, Document document) {
        try {
            logger.info("State updated:"+"\n "+DiameterHelper.toString(document));
            logger.info("Going to unsubscribe...");

        } catch (TransformerException e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
        }
        
    }

}
