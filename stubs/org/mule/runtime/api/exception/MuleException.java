// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.exception;

public class MuleException extends Exception {

  public MuleException(String message) {
    super(message);
  }

  public MuleException(String message, Throwable cause) {
    super(message, cause);
  }

  public MuleException(Throwable cause) {
    super(cause);
  }
}
