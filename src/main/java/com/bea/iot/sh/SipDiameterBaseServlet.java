/*
 * Base SIP servlet: on init it reads the profile service from the servlet context and the server
 * name and service indication from context init parameters, then writes them to the servlet log.
 * It does not check the lookup, so ps is null when the context attribute is absent.
 */
package com.bea.iot.sh;

import com.bea.wcp.profile.ProfileService;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServlet;

import org.apache.log4j.Logger;

public class SipDiameterBaseServlet extends SipServlet {
  private static final long serialVersionUID = 1L;
  protected static Logger logger = Logger.getLogger(SipDiameterBaseServlet.class.getName());
  protected ProfileService ps;
  protected SipApplicationSession sipAppSession;
  protected String serverName;
  protected String serviceName;

  public void init()
  {
    this.ps = (ProfileService)getServletContext().getAttribute("com.bea.wcp.profile.ProfileService");
    this.serverName = getServletContext().getInitParameter("serverName");
    this.serviceName = getServletContext().getInitParameter("serviceIndication");
    
    log(new StringBuffer().append("Using serverName=").append(this.serverName).append(", and serviceName=").append(this.serviceName).toString());
  }
}
