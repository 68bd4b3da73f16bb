// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.exception;

import org.mule.runtime.extension.api.exception.ModuleException;

public abstract class ExceptionHandler {

  public abstract Exception enrichException(Exception e);

  // The innermost exception in the cause chain that carries an error type (a ModuleException),
  // or e itself when none does.
  public Exception getRootErrorException(Throwable e) {
    Exception root = null;
    Throwable current = e;
    for (int depth = 0; current != null && depth < 100; depth++) {
      if (current instanceof ModuleException) {
        root = (Exception) current;
      }
      if (current.getCause() == current) {
        break;
      }
      current = current.getCause();
    }
    if (root != null) {
      return root;
    }
    return e instanceof Exception ? (Exception) e : new RuntimeException(e);
  }
}
