// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

public class BaseTypeBuilder {

  private final MetadataFormat format;

  public BaseTypeBuilder(MetadataFormat format) {
    this.format = format;
  }

  public BaseTypeBuilder anyType() {
    return this;
  }

  public MetadataType build() {
    return new MetadataType(format);
  }
}
