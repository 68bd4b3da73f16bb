// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.parameter;

import java.util.Optional;

public enum OutboundCorrelationStrategy {
  AUTO, ALWAYS, NEVER;

  // AUTO keeps an id already on the message, else the event's id; ALWAYS gives the event's id;
  // NEVER gives none.
  public Optional<String> getOutboundCorrelationId(CorrelationInfo correlationInfo, String currentCorrelationId) {
    if (this == NEVER) {
      return Optional.empty();
    }
    if (this == AUTO && currentCorrelationId != null) {
      return Optional.of(currentCorrelationId);
    }
    return correlationInfo == null ? Optional.empty() : Optional.ofNullable(correlationInfo.getCorrelationId());
  }
}
