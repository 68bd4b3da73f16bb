// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.parameter;

public interface CorrelationInfo {

  // The correlation id of the event being processed.
  String getCorrelationId();
}
