/*
 * Runs one Sh read for a user and records the request and the HSS answer in the HTTP session.
 * runTest builds the request from a numeric request type plus the service name, server name and
 * domain type set in the constructor. It stores the request as docSelector and executeTest's text
 * result as hssResponse.
 */
package com.bea.iot.sh.udr;

import com.bea.iot.sh.DiameterHelper;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileService;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ShUDRHandler {
    String shRequestString;
    String serviceName;
    String serverName;
    int domainType;
    Document shRequest;
    ProfileService ps= null;
    HttpSession session= null;
    protected static Logger logger = Logger.getLogger(ShUDRHandler.class.getName());

   
    
    public ShUDRHandler(ProfileService aPS, HttpSession theSession, String aServiceName, String aServerName, int aDomainType) {
        this.ps=aPS;
        this.session= theSession;
        this.serverName= aServerName;
        this.serviceName=aServiceName;
        this.domainType=aDomainType;
    }

    
    public void runTest(String userName, String requestedInfo){
        // A null or non-numeric requestedInfo throws NumberFormatException here, before any
        // session attribute is written.
        int requestType= Integer.parseInt(requestedInfo);
        shRequestString      = DiameterHelper.buildShRequest(requestType, userName, serviceName, domainType, serverName);
      
        session.setAttribute("docSelector", shRequestString);
        session.setAttribute("hssResponse", executeTest(shRequestString));

    }

    

    private String executeTest(String theShRequest) {
        String response = null;
        try {
            logger.debug("Sh Request: "+theShRequest);
            Document genericDoc=ps.getDocument(theShRequest);
            response= DiameterHelper.toString(genericDoc.getDocumentElement());
            logger.debug("HSS Response: \n\t\t\t\t"+response);
            
        }catch (ProfileException e) {
            // On a ProfileException, response stays null, so hssResponse is set to null, which the
            // servlet API treats as removing it. The result code goes to diameterRc instead.
            // diameterRc and Exception are written only on failure, so values from an earlier
            // failed request remain after a later success.
            MessageException me = (MessageException) e.getCause();
            ResultCode rc = me.getResultCode();
            session.setAttribute("diameterRc", rc.toString());
            session.setAttribute("Exception", e.getMessage());
            logger.error("Exception - Diameter Result Code is: "+rc.toString());
            
        }catch (Exception e){
           response = e.getMessage();
           session.setAttribute("Exception", e.getMessage());
           logger.error("Exception: "+response);
        }
        return response;
    }
}
