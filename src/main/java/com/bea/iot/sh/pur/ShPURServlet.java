/*
 * HTTP entry point for Sh profile updates. Each GET or POST copies the request parameters into the
 * base servlet's fields and runs a ShPURHandler update that leaves its results in the session. It
 * then redirects to the target built from the nextPage parameter.
 */
package com.bea.iot.sh.pur;

import com.bea.iot.sh.DiameterBaseServlet;
import com.bea.iot.sh.udr.ShUDRServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ShPURServlet extends DiameterBaseServlet {
  private static final long serialVersionUID = 1L;
  protected static Logger logger = Logger.getLogger(ShPURServlet.class.getName());

  /**
   * Synchronized because getDataFromTheRequest writes instance fields shared by all requests;
   * otherwise a concurrent request could change them between reading and use.
   */
  protected synchronized void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    getDataFromTheRequest(req);
    ShPURHandler purHandler = new ShPURHandler(ps, httpSession, serviceIndication, serverName, domainType);
    logger.debug("PUR Handler correctly created. Preparing to run test");
    
    purHandler.runTest(userName, requestType, serviceData, serviceValue);
    String theNextPage = req.getParameter("nextPage");
    logger.debug(new StringBuffer().append("Redirect to the nextPage: ")
      .append(theNextPage).toString());
    
    // The results reach the next page through the session, because the redirect starts a new
    // request.
    res.sendRedirect(ShUDRServlet.localRedirectTarget(req, theNextPage));
  }
}
