// Stand-in for the host application server's API: the Sh profile service, only what this application calls.
package com.bea.wcp.profile;

import java.io.Serializable;

import javax.servlet.sip.SipApplicationSession;

import org.w3c.dom.Document;

public interface ProfileService {
  Document getDocument(String docSelector) throws ProfileException;

  void putDocument(String docSelector, Document document) throws ProfileException;

  ProfileSubscription subscribe(SipApplicationSession session, String docSelector, Serializable info)
      throws ProfileException;
}
