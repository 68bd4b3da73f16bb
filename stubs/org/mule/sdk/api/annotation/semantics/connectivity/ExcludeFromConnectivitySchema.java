// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.sdk.api.annotation.semantics.connectivity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE})
public @interface ExcludeFromConnectivitySchema {
}
