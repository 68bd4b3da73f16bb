// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.core.api.config;

import org.mule.runtime.api.exception.MuleException;

public class ConfigurationException extends MuleException {

  public ConfigurationException(Throwable cause) {
    super(cause);
  }
}
