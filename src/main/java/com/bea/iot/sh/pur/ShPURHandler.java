/*
 * Performs one Sh profile update for a user and records the outcome in the HTTP session for the
 * page that follows. runTest builds the document selector, then executeTest reads the current
 * document, edits a deep copy by setting or removing service data, writes the copy back, and
 * serializes both versions. The session carries docSelector, hssResponse and sipAsOutput, plus
 * Exception and, for profile failures, diameterRc.
 */
package com.bea.iot.sh.pur;

import com.bea.iot.sh.DiameterHelper;
import com.bea.iot.sh.XMLUtils;
import com.bea.wcp.diameter.MessageException;
import com.bea.wcp.diameter.ResultCode;
import com.bea.wcp.profile.ProfileException;
import com.bea.wcp.profile.ProfileService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class ShPURHandler {
  String shRequestString;
  String serviceName;
  String serverName;
  String newData;
  String newValue;
  int domainType;
  Document shRequest;
  protected static Logger logger = Logger.getLogger(ShPURHandler.class.getName());
  
  ProfileService ps = null;
  HttpSession session = null;
  HttpServletRequest request = null;
  
  public ShPURHandler(ProfileService aPS, HttpSession theSession, String aServiceName, String aServerName, int aDomainType) {
    this.ps = aPS;
    this.session = theSession;
    this.serverName = aServerName;
    this.serviceName = aServiceName;
    this.domainType = aDomainType;
  }
  
  public void runTest(String userName, String requestedInfo, String newData, String newValue) {
    // requestedInfo must be numeric; a null or non-numeric value throws NumberFormatException out
    // of runTest before any session attribute is set.
    int requestType = Integer.parseInt(requestedInfo);
    this.shRequestString = DiameterHelper.buildShRequest(
    		requestType, userName, serviceName, domainType, serverName);
    this.session.setAttribute("docSelector", this.shRequestString);
    // hssResponse is stored as null after a ProfileException, because that path never assigns the
    // response.
    this.session.setAttribute("hssResponse", executeTest(shRequestString, newData, newValue));
  }
  
  private String executeTest(String theShRequest, String newData, String newValue) {
    String response = null;
    try
    {
      logger.debug(new StringBuffer().append("Sh Request: ").append(theShRequest).toString());
      // The original is kept unchanged so that, after the update, it can be shown as the HSS
      // response.
      Document originalDoc = this.ps.getDocument(theShRequest);
      
      logger.debug("Going to prepare document");
      // A deep clone keeps the edits out of originalDoc, which is serialized afterwards.
      Document modifiedDocument = saveDoc((Document)originalDoc.cloneNode(true), newData, newValue);
      // A failure here skips both serializations below, so neither sipAsOutput nor the response is
      // produced.
      this.ps.putDocument(theShRequest, modifiedDocument);
      logger.debug("Saving data into HSS");
      this.session.setAttribute("sipAsOutput", DiameterHelper.toString(modifiedDocument));
      // Only the root element of the original is returned, while sipAsOutput holds the whole
      // modified document.
      response = DiameterHelper.toString(originalDoc.getDocumentElement());
      logger.debug(new StringBuffer().append("HSS Response: \n\t\t\t\t").append(response).toString());
    }
    catch (ProfileException e) {
      // The underlying Diameter failure carries the result code
      MessageException me = (MessageException)e.getCause();
      ResultCode rc = me.getResultCode();
      this.session.setAttribute("diameterRc", rc.toString());
      this.session.setAttribute("Exception",e.getMessage());
      logger.debug(new StringBuffer().append("Exception - Diameter Result Code is: ").append(rc.toString()).toString());
    }
    catch (Exception e) {
      // Any other failure, including a TransformerException from serialization, becomes the
      // returned response text.
      response = e.getMessage();
      this.session.setAttribute("Exception",e.getMessage());
      logger.debug(new StringBuffer().append("Exception: ").append(response).toString());
    }
    
    return response;
  }
  
  private Document saveDoc(Document clonedDoc, String newData, String newValue) throws TransformerException
  {
    XMLUtils.RepDataWrapper rd = new XMLUtils.RepDataWrapper(clonedDoc);
    
    // When newData is null or empty, the existing service data is removed instead, and newValue is
    // ignored.
    if ((newData!=null)&&!newData.equals(""))
    {
      rd.setServiceData(XMLUtils.createTextElement(rd.getDocument(), newData, newValue));
    }
    else {
      logger.debug("New data not found! Going to remove the orginal ServiceData and ServiceValue");
      rd.removeServiceData();
    }
    
    logger.debug(new StringBuffer().append("New Document is: \n\t").append(DiameterHelper.toString(rd.getDocument())).toString());
    return rd.getDocument();
  }
}
