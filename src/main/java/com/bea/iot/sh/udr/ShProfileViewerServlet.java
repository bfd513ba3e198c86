/*
 * Serves an HTTP GET that stores userName in the session and runs ShProfileViewerHandler to fill
 * the session with the user's Sh documents. It then redirects to nextPage when that is a relative
 * target, or to the context root otherwise.
 */
package com.bea.iot.sh.udr;

import com.bea.iot.sh.DiameterBaseServlet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShProfileViewerServlet extends DiameterBaseServlet {
    
    private static final long serialVersionUID = 1L;
    protected static Logger logger = Logger.getLogger(ShProfileViewerServlet.class.getName());

    
    public ShProfileViewerServlet() {
        super();
    }
    
    /**
     * Synchronized because httpSession is an instance field assigned here per request. A
     * concurrent request could otherwise replace it before the handler is built.
     */
    protected synchronized void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException {
        httpSession = req.getSession();
        httpSession.setAttribute("userName", req.getParameter("userName"));
        ShProfileViewerHandler shPull = new ShProfileViewerHandler(ps, httpSession, serviceIndication, serverName);
        shPull.runTest(req.getParameter("userName"));
        logger.info("UDR Handler correctly created. Preparing to run test");
        String theNextPage = req.getParameter("nextPage");
        logger.debug("Redirect to the nextPage: "+theNextPage);
        
        res.sendRedirect(localRedirectTarget(req, theNextPage));
    }

    /**
     * Keeps a target with no scheme, no authority and no leading "//". A null, unparseable or
     * absolute target gives contextPath + "/".
     */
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
}
