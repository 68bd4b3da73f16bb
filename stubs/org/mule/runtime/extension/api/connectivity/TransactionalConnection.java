// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.connectivity;

import org.mule.runtime.api.tx.TransactionException;

public interface TransactionalConnection {

  void begin() throws TransactionException;

  void commit() throws TransactionException;

  void rollback() throws TransactionException;
}
