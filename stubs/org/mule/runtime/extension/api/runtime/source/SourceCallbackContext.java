// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

import org.mule.runtime.extension.api.tx.TransactionHandle;

public interface SourceCallbackContext {

  void addVariable(String name, Object value);

  <T> Optional<T> getVariable(String name);

  void bindConnection(Object connection);

  Object getConnection();

  TransactionHandle getTransactionHandle();

  void setCorrelationId(String correlationId);

  String getCorrelationId();
}
