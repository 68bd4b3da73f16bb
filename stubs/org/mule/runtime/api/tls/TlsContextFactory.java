// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.tls;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public interface TlsContextFactory {

  static TlsContextFactoryBuilder builder() {
    return new TlsContextFactoryBuilder();
  }

  SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException;

  SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException;
}
