// Stand-in for the host application server's API: a failed profile request; the cause is the Diameter failure.
package com.bea.wcp.profile;

import java.io.IOException;

public class ProfileException extends IOException {
  private static final long serialVersionUID = 1L;

  public ProfileException(String message, Throwable cause) {
    super(message, cause);
  }
}
