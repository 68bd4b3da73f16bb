// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.tls;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TlsContextFactoryBuilder {

  // A context on the JVM's default key and trust stores.
  public TlsContextFactory buildDefault() {
    return new TlsContextFactory() {

      @Override
      public SSLContext createSslContext() throws java.security.NoSuchAlgorithmException {
        return SSLContext.getDefault();
      }

      @Override
      public SSLSocketFactory createSocketFactory() throws java.security.NoSuchAlgorithmException {
        return createSslContext().getSocketFactory();
      }
    };
  }
}
