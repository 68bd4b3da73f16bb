// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.annotation.error;

import java.util.Set;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public interface ErrorTypeProvider {

  Set<ErrorTypeDefinition> getErrorTypes();
}
