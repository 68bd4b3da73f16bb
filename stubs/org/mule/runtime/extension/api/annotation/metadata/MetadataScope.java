// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.annotation.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface MetadataScope {
  Class<? extends OutputStaticTypeResolver> outputResolver();
}
