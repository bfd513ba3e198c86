// Stand-in for the host application server's API: a Diameter request answered with a failure result code.
package com.bea.wcp.diameter;

public class MessageException extends Exception {
  private static final long serialVersionUID = 1L;
  private final ResultCode resultCode;

  public MessageException(ResultCode resultCode) {
    super(resultCode.toString());
    this.resultCode = resultCode;
  }

  public ResultCode getResultCode() {
    return resultCode;
  }
}
