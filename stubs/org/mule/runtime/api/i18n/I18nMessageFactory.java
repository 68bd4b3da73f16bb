// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
