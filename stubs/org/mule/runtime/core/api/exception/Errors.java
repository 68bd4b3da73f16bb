// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.core.api.exception;

public final class Errors {

  public static final class ComponentIdentifiers {

    public static final class Handleable {

      public static final Identifier REDELIVERY_EXHAUSTED = new Identifier("MULE", "REDELIVERY_EXHAUSTED");
    }
  }

  /**
   * The runtime uses ComponentIdentifier for these constants; this holder keeps only a namespace
   * and a name.
   */
  public static final class Identifier {

    private final String namespace;
    private final String name;

    Identifier(String namespace, String name) {
      this.namespace = namespace;
      this.name = name;
    }

    public String getNamespace() {
      return namespace;
    }

    public String getName() {
      return name;
    }
  }
}
