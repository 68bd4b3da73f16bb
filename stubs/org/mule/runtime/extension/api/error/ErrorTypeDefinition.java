// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.error;

import java.util.Optional;

public interface ErrorTypeDefinition<E extends Enum<E>> {

  // The enum constant's name.
  default String getType() {
    return ((Enum<?>) this).name();
  }

  default Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return Optional.empty();
  }
}
