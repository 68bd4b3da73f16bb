// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.core.api.util;

public class UUID {

  public static String getUUID() {
    return java.util.UUID.randomUUID().toString();
  }
}
