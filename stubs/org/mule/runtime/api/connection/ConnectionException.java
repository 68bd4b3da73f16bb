// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.ErrorType;

// The connection arguments are accepted and ignored.
public class ConnectionException extends MuleException {

  public ConnectionException(String message) {
    super(message);
  }

  public ConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

  public ConnectionException(Throwable cause, Object connection) {
    super(cause);
  }

  public ConnectionException(String message, Throwable cause, ErrorType errorType, Object connection) {
    super(message, cause);
  }
}
