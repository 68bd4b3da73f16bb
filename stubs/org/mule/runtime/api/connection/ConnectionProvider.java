// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.connection;

public interface ConnectionProvider<C> {

  C connect() throws ConnectionException;

  void disconnect(C connection);

  ConnectionValidationResult validate(C connection);
}
