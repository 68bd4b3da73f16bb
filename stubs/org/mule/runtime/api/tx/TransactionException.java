// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.tx;

import org.mule.runtime.api.exception.MuleException;

public class TransactionException extends MuleException {

  public TransactionException(Throwable cause) {
    super(cause);
  }
}
