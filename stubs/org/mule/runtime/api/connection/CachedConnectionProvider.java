// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.connection;

public interface CachedConnectionProvider<C> extends ConnectionProvider<C> {
}
