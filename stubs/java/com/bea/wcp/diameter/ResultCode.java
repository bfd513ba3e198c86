// Stand-in for the host application server's API: a Diameter result code, shown as its name and number.
package com.bea.wcp.diameter;

import java.io.Serializable;

public class ResultCode implements Serializable {
  private static final long serialVersionUID = 1L;
  private final int code;
  private final String name;

  public ResultCode(int code, String name) {
    this.code = code;
    this.name = name;
  }

  public String toString() {
    return name + " (" + code + ")";
  }
}
