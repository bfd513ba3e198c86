/*
 * Base HTTP servlet for the Sh test pages. init reads the profile service and the SIP factory from
 * the servlet context and fails startup if either is missing, then reads the server name and
 * service indication from context init parameters. At the start of doGet, subclasses call
 * getDataFromTheRequest, which copies request parameters into the protected fields and overwrites
 * the init-time server name and service indication. POST is routed to doGet, so both methods
 * behave the same. The fields belong to the servlet instance rather than to a request, so each
 * request replaces the previous request's values.
 */
package com.bea.iot.sh;

import com.bea.wcp.profile.ProfileService;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.sip.SipFactory;

import org.apache.log4j.Logger;

public class DiameterBaseServlet extends HttpServlet  {
  private static final long serialVersionUID = 1L;
  protected ProfileService ps;
  protected SipFactory theSipFactory;
  protected String serviceIndication;
  protected String serverName;
  protected String userName;
  protected String requestType;
  protected String serviceData;
  protected String serviceValue;
  /**
   * -1 means no request has been read yet; getDataFromTheRequest always replaces it with the
   * parsed parameter or with 1.
   */
  protected int domainType = -1;
  /**
   * Set on each request in getDataFromTheRequest and passed to handlers, which leave their results
   * in it for the next page.
   */
  protected HttpSession httpSession = null;
  
  protected static Logger logger = Logger.getLogger(DiameterBaseServlet.class.getName());



  public void init() throws ServletException  {
    ServletContext sc = getServletContext();
    
    theSipFactory = (SipFactory)getServletContext().getAttribute("javax.servlet.sip.SipFactory");
    
    ps = (ProfileService)sc.getAttribute("com.bea.wcp.profile.ProfileService");
    // The profile service is checked first, so when both lookups fail the exception names the
    // profile service.
    if (ps == null) {
      logger.debug("Profile service not found");
      throw new ServletException("Profile service not found");
    }
    if (theSipFactory == null)  {
      logger.debug("The SIPFactory is null");
      throw new ServletException("The SIPFactory is null");
    }

    // These are only defaults, because getDataFromTheRequest overwrites both fields with request
    // parameters, which are null when absent.
    this.serverName = getServletContext().getInitParameter("serverName");
    this.serviceIndication = getServletContext().getInitParameter("serviceIndication");
    
    logger.debug(new StringBuffer().append("Using serverName=").append(this.serverName).append(", and serviceName=").append(this.serviceIndication).toString());
  }
  
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // GET and POST share one path, so subclasses implement only doGet.
    doGet(req, res);
  }
  
  protected void getDataFromTheRequest(HttpServletRequest req) {
    // Creates a session if none exists yet, so the handler always receives a non-null session to
    // write results into.
    httpSession = req.getSession();
    httpSession.setAttribute("userName", req.getParameter("userName"));
    serviceIndication = req.getParameter("serviceIndication");
    serverName = req.getParameter("serverName");
    try {
      // Integer.parseInt throws NumberFormatException for both a null and a non-numeric value, so
      // a missing domainType or domainType=abc both fall back to 1, while domainType=0 stays 0.
      domainType = Integer.parseInt(req.getParameter("domainType"));
    } catch (NumberFormatException nfe) {
      logger.error("Parameter domainType was not found in the request."
                    + "Using default value: 1");
      domainType = 1;
    }
    userName = req.getParameter("userName");
    requestType = req.getParameter("requestType");
    serviceData = req.getParameter("serviceData");
    serviceValue = req.getParameter("serviceValue");
    
    logger.debug(new StringBuffer()
      .append("\n-----------[ BEGIN DEBUG PARAMS FROM REQUEST ]------------\n  serviceName: ")
      .append(serviceIndication)
      .append("\n  serverName: ").append(serverName)
      .append("\n  domainType: ").append(domainType)
      .append("\n  userName: ").append(userName)
      .append("\n  requestType: ").append(requestType)
      .append("\n  serviceData: ").append(serviceData)
      .append("\n  serviceValue: ").append(serviceValue)
      .append("\n----------------------------------------------------------").toString());
  }
}
