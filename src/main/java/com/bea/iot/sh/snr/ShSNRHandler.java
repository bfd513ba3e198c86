/*
 * Starts an Sh subscription for one user through the profile service. A caller builds it with the
 * profile service, a SIP application session and a call id, then calls runTest. runTest turns the
 * numeric request type into an Sh request string via DiameterHelper and passes that string to
 * subscribe, together with the stored application session and call id.
 */
package com.bea.iot.sh.snr;

import com.bea.iot.sh.DiameterHelper;
import com.bea.wcp.profile.ProfileService;
import com.bea.wcp.profile.ProfileSubscription;

import javax.servlet.http.HttpSession;
import javax.servlet.sip.SipApplicationSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ShSNRHandler {
    String shRequest;
    String serviceName;
    String serverName;
    String callId;
    Document shRepositoryData; Document shIMSUserState; Document shSCSCFName; Document shInitialFilterCriteria;
    Document genericDoc;
    ProfileService ps= null;
    HttpSession session= null;
    protected static Logger logger = Logger.getLogger(ShSNRHandler.class.getName());
    SipApplicationSession theSipApplicationSession=  null;
   
    
    public ShSNRHandler(ProfileService aPS, HttpSession theSession, String aServiceName, String aServerName,SipApplicationSession sipAsSession, String theCallId) {
        this.ps=aPS;
        this.session= theSession;
        this.serverName= aServerName;
        this.serviceName=aServiceName;
        this.theSipApplicationSession=sipAsSession;
        this.callId=theCallId;
       
    }

    public ShSNRHandler(){
    }
    
    /**
     * subscribeTo must parse as an int. A null or non-numeric value throws NumberFormatException
     * before any request is built. The built string is kept in shRequest.
     */
    public String runTest(String userName, String subscribeTo) throws Exception {
        int requestType= Integer.parseInt(subscribeTo);
        shRequest      = DiameterHelper.buildShRequest(requestType, userName, serviceName, -1, serverName);
        
        return executeTest(shRequest);
    }

    

    private String executeTest(String theShRequest) throws Exception{
            logger.info("Going to execute a subscribe with Sh Request: "+theShRequest);
            // Needs the full constructor, because the no-argument one leaves ps null. The result
            // is the subscription's info as text.
            ProfileSubscription subscription = ps.subscribe(this.theSipApplicationSession,theShRequest, this.callId);
            return subscription.getInfo().toString();
    }
}
