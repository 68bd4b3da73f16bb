// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  public I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}
