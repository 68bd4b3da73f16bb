// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.error;

public enum MuleErrors implements ErrorTypeDefinition<MuleErrors> {
  ANY, CONNECTIVITY
}
