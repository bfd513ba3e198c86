/*
 * Fetches a set of Sh documents for one user and stores each HSS answer as text in the HTTP
 * session. runTest builds nine request strings with DiameterHelper, logs them, and passes each to
 * executeTest. executeTest reads the document from the profile service and returns its XML text, a
 * Diameter result code or an exception message. Results land under fixed session attribute names,
 * so the session given to the constructor must not be null.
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

public class ShProfileViewerHandler {
    protected static Logger logger = Logger.getLogger(ShProfileViewerHandler.class.getName());
    /**
     * Request strings that runTest fills and logs before sending.
     */
    String shRequestRepositoryData; String shRequestPublicIdentifiers; String shRequestIMSUserStateCS; String shRequestIMSUserStatePS; String shRequestSCSCFName; 
    String shRequestInitialFilterCriteria; String shRequestChargingInformation; String shRequestMSISDN; String shRequestLocationInfo; String shRequestUserState;
    String serviceName;
    String serverName;
    Document shRepositoryData; Document shPublicIdentifiers; Document shIMSUserStateCS; Document shIMSUserStatePS; Document shSCSCFName; 
    Document shInitialFilterCriteria; Document shChargingInformation; Document shMSISDN; Document shLocationInfo; Document shUserState;
    /**
     * Holds the document from the most recent executeTest call; each call replaces it.
     */
    Document genericDoc;
    ProfileService ps= null;
    HttpSession session= null;
   
    
    public ShProfileViewerHandler(ProfileService aPS, HttpSession theSession, String aServiceName, String aServerName) {
        this.ps=aPS;
        this.session= theSession;
        this.serverName= aServerName;
        this.serviceName=aServiceName;
    }

    
    public void runTest(String userName){
        // Only the repository data request carries serviceName, and only the initial filter
        // criteria request carries serverName. The IMS user state and location requests pass 0 and
        // 1 as the fourth argument, where the others pass -1.
        shRequestRepositoryData   = DiameterHelper.buildShRequest(0,userName,serviceName,-1, null);
        shRequestPublicIdentifiers= DiameterHelper.buildShRequest(10, userName, null,-1, null);
        shRequestIMSUserStatePS   = DiameterHelper.buildShRequest(11, userName, null,0, null);
        shRequestSCSCFName        = DiameterHelper.buildShRequest(12, userName, null,-1, null);
        shRequestInitialFilterCriteria = DiameterHelper.buildShRequest(13, userName, null,-1, serverName);
        shRequestChargingInformation  = DiameterHelper.buildShRequest(16, userName, null,-1, null);
        shRequestMSISDN         = DiameterHelper.buildShRequest(17, userName, null,-1, null);
        shRequestLocationInfo  = DiameterHelper.buildShRequest(14, userName, null,1, null);
        shRequestUserState      = DiameterHelper.buildShRequest(15, userName, null,-1, null);


            logger.debug("\nPrinting Sh request:"+
                    "\n\t\tshRequestRepositoryData: "+shRequestRepositoryData+
                    "\n\t\tshRequestPublicIdentifiers: "+shRequestPublicIdentifiers+
                    "\n\t\tshRequestIMSUserStateCS: "+shRequestIMSUserStateCS+
                    "\n\t\tshRequestIMSUserStatePS: "+shRequestIMSUserStatePS+
                    "\n\t\tshRequestSCSCFName: "+shRequestSCSCFName+
                    "\n\t\tshRequestInitialFilterCriteria: "+shRequestInitialFilterCriteria+
                    "\n\t\tshRequestChargingInformation: "+shRequestChargingInformation+
                    "\n\t\tshRequestMSISDN: "+shRequestMSISDN+
                    "\n\t\tshRequestLocationInfo: "+shRequestLocationInfo+
                    "\n\t\tshRequestUserState: "+shRequestUserState+
            "\n\n");

            // The nine reads run one after another on the calling thread. executeTest catches
            // exceptions from each read and returns text, so a failing read does not stop the
            // later ones.
            session.setAttribute("IOTRP",executeTest(shRequestRepositoryData));
            session.setAttribute("IOTPI",executeTest(shRequestPublicIdentifiers));
            session.setAttribute("IOTIMSUS",executeTest(shRequestIMSUserStatePS));
            session.setAttribute("IOTSCSCF",executeTest(shRequestSCSCFName));
            session.setAttribute("IOTIFC",executeTest(shRequestInitialFilterCriteria));
            session.setAttribute("IOTCI",executeTest(shRequestChargingInformation));
            session.setAttribute("IOTMSIDN",executeTest(shRequestMSISDN));
            session.setAttribute("IOTLI",executeTest(shRequestLocationInfo));
            session.setAttribute("IOTUS",executeTest(shRequestUserState));

    }

    

    private String executeTest(String theShRequest) {
        String response = null;
        try {
            logger.debug("Sh Request: "+theShRequest);
            // Converts the document's root element to text. A null document fails here and is
            // caught by the generic handler below.
            genericDoc=ps.getDocument(theShRequest);
            response= DiameterHelper.toString(genericDoc.getDocumentElement());
            logger.debug("HSS Response: \n\t\t\t\t"+response);
            
            
        }catch (ProfileException e) {
            // The result code text, not XML, becomes the session value here. It is read from the
            // MessageException carried as the cause.
            MessageException me = (MessageException) e.getCause();
            ResultCode rc = me.getResultCode();
            response=rc.toString();
            
        }catch (Exception e){
           // The message may be null. Storing null under a session attribute removes that
           // attribute.
           response = e.getMessage();
           logger.debug("Exception: "+response);
        }
        return response;
    }
}
