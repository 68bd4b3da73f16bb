// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.source;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

public interface SourceCallback<T, A> {

  void handle(Result<T, A> result, SourceCallbackContext context);

  SourceCallbackContext createContext();

  void onConnectionException(ConnectionException e);
}
