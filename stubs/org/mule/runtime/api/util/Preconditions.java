// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.util;

public class Preconditions {

  public static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }
}
