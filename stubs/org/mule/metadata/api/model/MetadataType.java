// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.metadata.api.model;

public class MetadataType {

  private final MetadataFormat format;

  public MetadataType(MetadataFormat format) {
    this.format = format;
  }

  public MetadataFormat getMetadataFormat() {
    return format;
  }
}
