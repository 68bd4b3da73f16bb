// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.metadata.api.model;

public enum MetadataFormat {
  JAVA
}
