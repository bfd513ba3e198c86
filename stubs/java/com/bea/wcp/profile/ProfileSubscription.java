// Stand-in for the host application server's API: a subscription to a profile document.
package com.bea.wcp.profile;

import java.io.Serializable;

public interface ProfileSubscription {
  String getDocumentSelector();

  Serializable getInfo();

  void cancel();
}
