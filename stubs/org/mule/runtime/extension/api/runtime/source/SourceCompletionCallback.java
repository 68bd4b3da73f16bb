// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.source;

public interface SourceCompletionCallback {
}
