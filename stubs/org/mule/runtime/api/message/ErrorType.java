// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.message;

public interface ErrorType {

  String getIdentifier();

  String getNamespace();
}
