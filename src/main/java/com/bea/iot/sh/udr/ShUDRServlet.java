/*
 * Serves an HTTP GET that runs one Sh read through ShUDRHandler and redirects to nextPage. doGet
 * calls getDataFromTheRequest first. It then builds the handler from the inherited ps,
 * httpSession, serviceIndication, serverName and domainType fields, and passes the inherited
 * userName and requestType to it.
 */
package com.bea.iot.sh.udr;

import com.bea.iot.sh.DiameterBaseServlet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShUDRServlet extends DiameterBaseServlet {
    protected static Logger logger = Logger.getLogger(ShUDRServlet.class.getName());
    private static final long serialVersionUID = 1L;
    
    /**
     * Synchronized because the handler's inputs are instance fields shared by every request to
     * this servlet.
     */
    protected synchronized void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException {
        getDataFromTheRequest(req);
        ShUDRHandler shUDR= new ShUDRHandler(ps, httpSession, serviceIndication, serverName, domainType);
        logger.debug("UDR Handler correctly created. Preparing to run test");
        shUDR.runTest(userName, requestType);
        String theNextPage = req.getParameter("nextPage");
        logger.debug("Redirect to the nextPage: "+theNextPage);
        
        res.sendRedirect(localRedirectTarget(req, theNextPage));
    }

    /**
     * Public, unlike the same helper in the other servlets. Returns target only when it has no
     * scheme, no authority and no leading "//", else contextPath + "/".
     */
    public static String localRedirectTarget(HttpServletRequest req, String target) {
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
