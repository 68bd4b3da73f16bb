/*
 * Builds and manages RabbitMQ client connections for a Mule AMQP connector. initialise checks how
 * the TLS, SNI, SASL and credential settings combine, supplies a default TLS context when TLS is
 * on but none is given, takes an IO scheduler, and builds one ConnectionFactory with virtual host,
 * automatic recovery and, under TLS, a socket factory, SSL context and optional SNI configurator.
 * connect reuses that single factory, rewriting host, port, credentials and socket options for
 * each attempt while it walks the primary address and then the fallbacks in order, and returns the
 * first connection that opens. validate opens and closes a channel, disconnect stops and then
 * disposes a connection, and dispose drops the factory and shuts the scheduler. initialise must
 * run before connect, because the factory and scheduler are created there.
 */
package com.calralia.extensions.amqp.internal.connection.provider;

import com.calralia.extensions.amqp.api.config.AmqpAddress;
import com.calralia.extensions.amqp.api.config.SocketConfiguration;
import com.calralia.extensions.amqp.internal.connection.AmqpConnection;
import com.calralia.extensions.amqp.internal.connection.AmqpTransactionalConnection;
import com.calralia.extensions.amqp.internal.connection.MuleDefaultSocketConfigurator;
import com.calralia.extensions.amqp.internal.connection.param.GenericConnectionParameters;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;
import com.rabbitmq.client.SocketConfigurator;
import com.rabbitmq.client.SslContextFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.mule.runtime.api.connection.CachedConnectionProvider;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.api.tls.TlsContextFactoryBuilder;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.sdk.api.annotation.semantics.connectivity.ExcludeFromConnectivitySchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides connection instances and the functionality to disconnect and validate those connections.
 * <p>
 * All connection related parameters (values required in order to create a connection) must be declared in the connection
 * providers.
 * <p>
 * This provider is a {@link CachedConnectionProvider}, which lazily creates and caches connections.
 */

@Alias("connection")
public class GenericConnectionProvider
    implements CachedConnectionProvider<AmqpTransactionalConnection>, Initialisable, Disposable {

  private static final String TLS_CONFIGURATION = "TLS Configuration";
  private static final String SOCKET_CONFIGURATION = "Socket Configuration";
  /**
   * Default ports, used only when no port is configured: 5672 without TLS, 5671 with TLS.
   */
  private static final Integer PLAIN_CONNECTION_PORT = 5672;
  private static final Integer SECURE_CONNECTION_PORT = 5671;
  /**
   * Used only by initialise, to build a default TLS context when useTls is set but no TLS context
   * was configured.
   */
  private TlsContextFactoryBuilder defaultTlsContextFactoryBuilder = TlsContextFactory.builder();


  private static final Logger LOGGER = LoggerFactory.getLogger(GenericConnectionProvider.class);

  @ParameterGroup(name = "Connection")
  private GenericConnectionParameters connectionParameters;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName(TLS_CONFIGURATION)
  @Placement(tab = "TLS")
  private TlsContextFactory tlsContext;

  @Parameter
  @Optional
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName(SOCKET_CONFIGURATION)
  @Placement(tab = SOCKET_CONFIGURATION)
  @ExcludeFromConnectivitySchema
  private SocketConfiguration socketConfiguration;

  /**
   * Created once in initialise and shared by every connect call; each attempt overwrites its host,
   * port and socket configurator, so values from the last attempt stay on it.
   */
  private ConnectionFactory connectionFactory;

  /**
   * Set at initialise when SNI is used; connect puts the socket options after it.
   */
  private SocketConfigurator sniSocketConfigurator;

  @Inject
  private SchedulerService schedulerService;
  /**
   * Obtained in initialise and passed to newConnection as the connections' executor; dispose shuts
   * it down.
   */
  private Scheduler scheduler;


  @Override
  public AmqpTransactionalConnection connect() throws ConnectionException {
    // The configured host goes first, so it is always tried before any fallback; for example host
    // "a" with no port and useTls gives a:5671.
    List<com.rabbitmq.client.Address> brokerAddresses = new ArrayList<>();
    brokerAddresses.add(new com.rabbitmq.client.Address(connectionParameters.getHost(), getConnectionFactoryPort().intValue()));
    addFallbackAddresses(brokerAddresses);

    ConnectionException lastException = null;
    AmqpTransactionalConnection transactionalConnection = null;

    // Determine Connection
    for (com.rabbitmq.client.Address address : brokerAddresses) {

      // Cleared for each address so the break test below reflects only the current attempt.
      lastException = null;
      try {
        // Connection Setup
        connectionFactory.setHost(address.getHost());
        connectionFactory.setPort(address.getPort());
        connectionFactory.setRequestedHeartbeat(connectionParameters.getHeartbeatTimeout());

        // Max Inbound Message Size Configuration
        int maxInboundMessageBodySize = connectionParameters.getMaxInboundMessageBodySize();
        // A zero or negative size is not applied, leaving the factory's own limit in place.
        if (maxInboundMessageBodySize <= 0) {
          LOGGER.warn(
                      "maxInboundMessageBodySize must be greater than 0, got: {}. Using default limit 67,108,864 bytes (64MB) instead.",
                      maxInboundMessageBodySize);
        } else {
          connectionFactory.setMaxInboundMessageBodySize(maxInboundMessageBodySize);
        }

        // Security Configuration
        if (connectionParameters.isUseSasl()) {
          // EXTERNAL SASL takes identity from the TLS session, so username and password are not
          // set; initialise rejects SASL without TLS.
          connectionFactory.setSaslConfig(DefaultSaslConfig.EXTERNAL);
        } else {
          connectionFactory.setUsername(connectionParameters.getUsername());
          connectionFactory.setPassword(connectionParameters.getPassword());
        }

        if (connectionParameters.getHandshakeTimeout() != null) {
          // The timeout is converted to milliseconds and narrowed to int, for example 10 SECONDS
          // gives 10000.
          connectionFactory.setHandshakeTimeout((int) connectionParameters.getHandshakeTimeoutTimeUnit()
              .toMillis(connectionParameters.getHandshakeTimeout()));
        }

        // Without a socket configuration the configurator stays as set in initialise, which is the
        // SNI one when SNI is used.
        if (socketConfiguration != null) {
          MuleDefaultSocketConfigurator.Builder builder = MuleDefaultSocketConfigurator.Builder.newInstance()
              .withKeepAlive(socketConfiguration.isKeepAlive())
              .withReceiveBufferSize(socketConfiguration.getReceiveBufferSize())
              .withSendBufferSize(socketConfiguration.getSendBufferSize());
          if (socketConfiguration.getSoTimeout() != null) {
            builder
                .withSoTimeout(socketConfiguration.getSoTimeoutTimeUnit().toMillis(socketConfiguration.getSoTimeout()));
          }
          MuleDefaultSocketConfigurator socketConfigurator = builder.build();
          // The SNI configurator set at initialise runs first, so TLS sockets still name the host.
          connectionFactory.setSocketConfigurator(sniSocketConfigurator == null ? socketConfigurator
              : sniSocketConfigurator.andThen(socketConfigurator));
        }

        // Establish Connection
        com.rabbitmq.client.Connection connection = connectionFactory.newConnection(scheduler);
        transactionalConnection = new AmqpTransactionalConnection(connection);
      } catch (Exception e) {
        // The new exception carries e's message and e's cause, not e itself, so when e has no
        // cause the cause is null.
        lastException = new ConnectionException(e.getMessage(), e.getCause());
      }

      // The first address that connects ends the loop; later addresses are not tried.
      if (lastException == null) {
        break;
      }
    }

    // The list always holds at least the primary address, so either a connection was made or this
    // holds the failure of the last address; earlier failures are dropped.
    if (lastException != null) {
      throw lastException;
    }

    return transactionalConnection;
  }

  @Override
  public void disconnect(AmqpTransactionalConnection connection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Disconnection Started");
    }
    // doStop logs and swallows its own failures, so doClose still runs after a failed stop.
    doStop(connection);
    doClose(connection);
  }

  @Override
  public ConnectionValidationResult validate(AmqpTransactionalConnection connection) {
    try {
      // A channel round trip shows the connection works; a failure while opening or closing the
      // channel is reported as invalid.
      Channel channel = connection.createChannel();
      channel.close();
    } catch (Exception e) {
      return ConnectionValidationResult.failure("Error validating AMQP connection", e);
    }
    return ConnectionValidationResult.success();
  }

  @Override
  public void dispose() {
    connectionFactory = null;
    shutdownScheduler();
  }

  private void shutdownScheduler() {
    // The field is nulled after shutdown, so a second dispose does nothing.
    if (scheduler != null && !scheduler.isShutdown()) {
      scheduler.shutdown();
      scheduler = null;
    }
  }

  @Override
  public void initialise() throws InitialisationException {
    // This check runs before the default context is filled in, so it only catches a context the
    // user configured explicitly.
    if (!connectionParameters.isUseTls() && tlsContext != null) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage(
                                                            "TlsContext cannot be configured without setting useTls. If you defined a tls:context element in your connection configuration then you must set useTls"),
                                        this);
    }
    // setup default TlsContext
    if (connectionParameters.isUseTls() && tlsContext == null) {
      tlsContext = defaultTlsContextFactoryBuilder.buildDefault();
    }

    // The SNI and SASL checks depend on useTls, not on tlsContext, because tlsContext was just
    // filled in whenever useTls is set.
    if (connectionParameters.isUseSni() && !connectionParameters.isUseTls()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("SNI can only be set using a TLS Context"), this);
    }

    if (connectionParameters.isUseSasl() && !connectionParameters.isUseTls()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Use SASL can only be set using a TLS Context"), this);
    }

    // Username and password are only required when SASL is off; with SASL, connect never uses
    // them.
    if (!connectionParameters.isUseSasl() && connectionParameters.getUsername().isEmpty()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Username is required when no using Sasl"), this);
    }

    if (!connectionParameters.isUseSasl() && connectionParameters.getPassword().isEmpty()) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage("Password is required when no using Sasl"), this);
    }

    // The TLS context is initialised before it is asked for a socket factory and SSL context
    // below.
    if (tlsContext != null) {
      LifecycleUtils.initialiseIfNeeded(tlsContext);
    }

    scheduler = schedulerService.ioScheduler();

    initialiseConnectionFactory();
    // After the defaulting above, tlsContext is non-null exactly when useTls is set; any failure
    // here becomes an InitialisationException with a fixed message and no cause attached.
    if (tlsContext != null) {
      try {
        setSocketFactory();
        setSslContext();
      } catch (Exception e) {
        throw new InitialisationException(I18nMessageFactory.createStaticMessage("Error while creating socket factory."), this);
      }
    }
  }

  /**
   * Overwrites the default Ssl Context Factory with one that always returns the same SSL context.
   *
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   */
  private void setSslContext() throws KeyManagementException, NoSuchAlgorithmException {
    // The SSL context is created once here, and every connection shares it whatever name the
    // factory passes in.
    SSLContext sslContext = tlsContext.createSslContext();
    connectionFactory.setSslContextFactory(new SslContextFactory() {

      public SSLContext create(String name) {
        return sslContext;
      }
    });
  }

  private void addFallbackAddresses(final List<com.rabbitmq.client.Address> brokerAddresses) {
    final List<AmqpAddress> fallbackAddresses = connectionParameters.getFallbackAddresses();
    if (fallbackAddresses == null) {
      return;
    }

    // Fallbacks are appended in configured order; a fallback without a port gets the same default
    // as the primary, for example 5672 when neither a port nor TLS is set.
    for (AmqpAddress fallbackAddress : fallbackAddresses) {
      if (fallbackAddress.getPort() != null) {
        // A non-numeric port makes Integer.parseInt throw NumberFormatException, which leaves
        // connect before any address is tried, since this runs outside its try block.
        brokerAddresses.add(new com.rabbitmq.client.Address(fallbackAddress.getHost(), Integer.parseInt(fallbackAddress
            .getPort())));
      } else {
        brokerAddresses
            .add(new com.rabbitmq.client.Address(fallbackAddress.getHost(), getConnectionFactoryPort().intValue()));
      }
    }
  }

  private void setSocketFactory() throws Exception {
    connectionFactory.setSocketFactory(tlsContext.createSocketFactory());
  }

  private void initialiseConnectionFactory() {
    connectionFactory = new ConnectionFactory();
    connectionFactory.setVirtualHost(connectionParameters.getVirtualHost());
    // Recovery is enabled on the shared factory, so every connection made by connect gets it.
    connectionFactory.setAutomaticRecoveryEnabled(true);
    if (connectionParameters.isUseSni()) {
      setupSni();
    }
  }

  private void setupSni() {
    sniSocketConfigurator = new SocketConfigurator() {

      public void configure(Socket s) throws IOException {
        // Non-TLS sockets are left unchanged.
        if (s instanceof SSLSocket) {
          SSLSocket sslSocket = (SSLSocket) s;
          // getSSLParameters returns a copy, so it has to be set back on the socket
          SSLParameters sslParameters = sslSocket.getSSLParameters();
          configureSniParameters(sslParameters);
          sslSocket.setSSLParameters(sslParameters);
        }
      }
    };
    // Installed directly so SNI also applies when no socket configuration is given; connect chains
    // the socket options after it otherwise.
    connectionFactory.setSocketConfigurator(sniSocketConfigurator);
  }

  private void configureSniParameters(SSLParameters sslParameters) {
    List<SNIServerName> servers = new ArrayList<>();
    // Exactly one server name is sent, the factory's current host, so it must already be set for
    // the address being tried.
    servers.add(new SNIHostName(connectionFactory.getHost()));
    sslParameters.setServerNames(servers);
  }


  /**
   * An explicit port wins, then the TLS default 5671, then the plain default 5672.
   */
  private Integer getConnectionFactoryPort() {
    if (connectionParameters.getPort() != null) {
      return connectionParameters.getPort();
    }

    if (connectionParameters.isUseTls()) {
      return SECURE_CONNECTION_PORT;
    }
    return PLAIN_CONNECTION_PORT;
  }

  /**
   * A failure to stop is only logged, so disconnect can go on to dispose the connection.
   */
  protected void doStop(AmqpConnection amqpConnection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Perform doStop: [%s]", this.getClass().getName()));
    }
    try {
      LifecycleUtils.stopIfNeeded(amqpConnection);
    } catch (Exception e) {
      LOGGER.warn("Jms connection failed to stop properly: ", e);
    }
  }

  protected void doClose(AmqpConnection amqpConnection) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Perform doClose: [%s]", this.getClass().getName()));
    }
    LifecycleUtils.disposeIfNeeded(amqpConnection, LOGGER);
  }
}
