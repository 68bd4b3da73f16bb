// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException {

  public InitialisationException(I18nMessage message, Object component) {
    super(message.getMessage());
  }
}
