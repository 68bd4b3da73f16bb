package com.calralia.extensions.amqp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.extensions.amqp.example.AmqpExample;
import com.calralia.extensions.amqp.example.ExtensionHost;
import com.calralia.extensions.amqp.internal.AmqpConnector;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.lifecycle.InitialisationException;

class ConnectionProviderTest extends AmqpTestSupport {

  @Test
  void connectValidateDisconnect() throws Exception {
    ConnectionProvider<Object> provider = host.provider();
    Object connection = provider.connect();
    assertTrue(provider.validate(connection).isValid());

    provider.disconnect(connection);
    assertFalse(provider.validate(connection).isValid());
  }

  @Test
  void initialiseRefusesTlsOptionsWithoutTlsAndMissingCredentials() {
    assertThrows(InitialisationException.class, () -> newHost("tlsContext=default"));
    assertThrows(InitialisationException.class, () -> newHost("useSni=true"));
    assertThrows(InitialisationException.class, () -> newHost("useSasl=true"));
    // settings() would add guest/guest: these give the credentials themselves.
    assertThrows(InitialisationException.class,
        () -> new ExtensionHost(AmqpConnector.class, AmqpExample.settings("password=guest")));
    assertThrows(InitialisationException.class,
        () -> new ExtensionHost(AmqpConnector.class, AmqpExample.settings("username=guest", "password=")));
  }

  @Test
  void connectFallsOverToTheNextAddressAndRefusesAPortThatIsNoNumber() throws Exception {
    Map<String, String> broker = settings();
    String real = broker.get("host") + ":" + broker.getOrDefault("port", "5672");
    try (ExtensionHost fallback = newHost("port=1", "fallbackAddresses=" + real)) {
      assertTrue(fallback.provider().validate(fallback.connection()).isValid());
    }

    assertThrows(NumberFormatException.class, () -> newHost("fallbackAddresses=" + broker.get("host") + ":five"));
  }
}
