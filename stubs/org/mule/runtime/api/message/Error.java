// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.message;

public interface Error {

  ErrorType getErrorType();

  String getDescription();

  Throwable getCause();
}
