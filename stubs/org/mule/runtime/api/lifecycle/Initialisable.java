// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.lifecycle;

public interface Initialisable {

  void initialise() throws InitialisationException;
}
