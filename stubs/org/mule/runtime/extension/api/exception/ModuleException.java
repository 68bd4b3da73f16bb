// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * This stub extends RuntimeException directly; the runtime's class extends MuleRuntimeException.
 */
public class ModuleException extends RuntimeException {

  private final ErrorTypeDefinition<?> type;

  public ModuleException(String message, ErrorTypeDefinition<?> type) {
    super(message);
    this.type = type;
  }

  public ModuleException(String message, ErrorTypeDefinition<?> type, Throwable cause) {
    super(message, cause);
    this.type = type;
  }

  public ErrorTypeDefinition<?> getType() {
    return type;
  }
}
