package com.bea.iot.sh;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DiameterHelper {
  /**
   * Shared by all callers, so newTransformer synchronizes on it and only one thread creates a
   * Transformer from it at a time.
   */
  private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
  
  static Logger  logger = Logger.getLogger(DiameterHelper.class.getName());

  public static String buildShRequest(int requestType, String userName, String ServiceName,int domainType, String serverName)
  {
    logger.debug(new StringBuffer()
      .append("Building Sh String request with the following params: RequestType:")
      .append(requestType)
      .append(", UserName:")
      .append(userName)
      .append(", ServiceName:").append(ServiceName)
      .append(", ServerName:").append(serverName)
      .append(", domainType:").append(domainType)
      .toString());
    String docSelector = "sh://" + userName;
    // Append the Sh data reference path for the requested type; unknown types keep the bare user selector
    switch (requestType)	{
	    case 0: 
	    	docSelector += "/RepositoryData/" + ServiceName;
	    	break;
	    case 10: 
	    	docSelector += "/IMSPublicIdentity/";
	    	break;
	    case 11: 
	    	docSelector += "/IMSUserState/";
	    	break;
	    case 12: 
	    	docSelector += "/S-CSCFName/";
	    	break;
	    case 13: 
	    	docSelector += "/InitialFilterCriteria/" + serverName;
	    	break;
	    case 14:
	    	// Only domainType 0 selects the PS domain, so 1 (the default for a missing parameter)
	    	// and -1 both select CS.
	    	docSelector += domainType == 0 ? 
	    			"/LocationInformation/PS-Domain/" : "/LocationInformation/CS-Domain/";
	    				
	    	break;
	    case 15:
	    	docSelector += domainType == 0 ? 
	    			"/UserState/PS-Domain/" : "/UserState/CS-Domain/";
	    	break;
	    case 16:
	    	docSelector += "/ChargingInformation/";
	    	break;
	    case 17:
	    	docSelector += "/MSISDN/";
	    	break;
	    default:  break;
    }
    logger.debug(new StringBuffer().append("Selected Data Reference Type: ").append(docSelector).toString());
    
    return docSelector;
  }
  
  public static Transformer newTransformer()
    throws TransformerException
  {
    Transformer t;
    synchronized (TRANSFORMER_FACTORY) {
      t = TRANSFORMER_FACTORY.newTransformer();
      // Indented output keeps the logged and displayed XML readable; each caller receives its own
      // configured Transformer.
      t.setOutputProperty(OutputKeys.INDENT, "yes");
    }
    return t;
  }
  
  public static String toString(Node node)
    throws TransformerException
  {
    StringWriter sw = new StringWriter();
    // With no stylesheet, the transform copies the node unchanged into the writer, so either a
    // whole Document or a single element can be passed.
    newTransformer().transform(new DOMSource(node), new StreamResult(sw));
    return sw.toString();
  }
  
}
