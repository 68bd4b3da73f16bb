// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.tx;

public enum SourceTransactionalAction {
  ALWAYS_BEGIN, NONE
}
