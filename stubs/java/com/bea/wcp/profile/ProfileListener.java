// Stand-in for the host application server's API: told when a subscribed profile document changes.
package com.bea.wcp.profile;

import org.w3c.dom.Document;

public interface ProfileListener {
  void update(ProfileSubscription subscription, Document document);
}
