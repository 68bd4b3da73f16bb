// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.metadata.resolving;

import org.mule.metadata.api.model.MetadataType;

public abstract class OutputStaticTypeResolver {

  public abstract String getCategoryName();

  public abstract MetadataType getStaticMetadata();
}
