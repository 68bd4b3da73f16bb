/*
 * Drives the connection provider through the test host, which is built from key=value settings. It
 * covers the connect, validate and disconnect cycle, and options refused at initialise. It checks
 * that SNI puts the host name into the TLS hello while socket options are set. It also checks that
 * a fallback address is used when the first one fails.
 */
package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.extensions.amqp.example.AmqpExample;
import com.calralia.extensions.amqp.example.ExtensionHost;
import com.calralia.extensions.amqp.internal.AmqpConnector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.lifecycle.InitialisationException;

class ConnectionProviderTest extends AmqpTestSupport {

  @Test
  void connectValidateDisconnect() throws Exception {
    ConnectionProvider<Object> provider = host.provider();
    Object connection = provider.connect();
    assertTrue(provider.validate(connection).isValid());

    provider.disconnect(connection);
    // The same connection object must report invalid once disconnected, rather than throw.
    assertFalse(provider.validate(connection).isValid());
  }

  @Test
  void initialiseRefusesTlsOptionsWithoutTlsAndMissingCredentials() {
    // Each of these options alone, without useTls, is expected to fail initialise.
    assertThrows(InitialisationException.class, () -> newHost("tlsContext=default"));
    assertThrows(InitialisationException.class, () -> newHost("useSni=true"));
    assertThrows(InitialisationException.class, () -> newHost("useSasl=true"));
    // settings() would add guest/guest: these give the credentials themselves.
    assertThrows(InitialisationException.class,
        () -> new ExtensionHost(AmqpConnector.class, AmqpExample.settings("password=guest")));
    // An empty password is refused just like a missing username.
    assertThrows(InitialisationException.class,
        () -> new ExtensionHost(AmqpConnector.class, AmqpExample.settings("username=guest", "password=")));
  }

  @Test
  void sniNamesTheHostAlongsideTheSocketOptions() throws Exception {
    // Port 0 lets the system pick a free port, and binding to loopback keeps the fake broker
    // local.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Stands in for the broker long enough to read the client's TLS hello, where SNI names the host.
      CompletableFuture<String> hello = CompletableFuture.supplyAsync(() -> {
        try (Socket client = server.accept()) {
          byte[] bytes = new byte[4096];
          // read returns -1 if the client closes first; Math.max turns that into an empty string.
          // ISO-8859-1 maps each byte to one char, so the host name stays readable inside the
          // binary handshake.
          return new String(bytes, 0, Math.max(0, client.getInputStream().read(bytes)), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
          // The error text is returned instead of thrown, so the contains check below fails
          // cleanly.
          return e.toString();
        }
      });
      // The fake broker never completes the handshake, so building the host ends in a
      // ConnectionException; by then the hello has been sent.
      assertThrows(ConnectionException.class, () -> newHost("host=localhost", "port=" + server.getLocalPort(),
          "useTls=true", "useSni=true", "socketConfiguration.keepAlive=true"));
      // Waits at most five seconds for the captured hello.
      assertTrue(hello.get(5, TimeUnit.SECONDS).contains("localhost"));
    }
  }

  @Test
  void connectFallsOverToTheNextAddressAndRefusesAPortThatIsNoNumber() throws Exception {
    Map<String, String> broker = settings();
    // 5672 is the standard AMQP port, used when the settings name none.
    String real = broker.get("host") + ":" + broker.getOrDefault("port", "5672");
    // The primary address uses port 1, where the test expects no broker, so a valid connection
    // shows the fallback address was used.
    try (ExtensionHost fallback = newHost("port=1", "fallbackAddresses=" + real)) {
      assertTrue(fallback.provider().validate(fallback.connection()).isValid());
    }

    // A port that is not a number escapes from host creation as a plain NumberFormatException.
    assertThrows(NumberFormatException.class, () -> newHost("fallbackAddresses=" + broker.get("host") + ":five"));
  }
}
