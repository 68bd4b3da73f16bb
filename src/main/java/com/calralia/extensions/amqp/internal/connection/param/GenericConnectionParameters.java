package com.calralia.extensions.amqp.internal.connection.param;

import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import com.calralia.extensions.amqp.api.config.AmqpAddress;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * The "Connection" parameter group of the connection provider: where the broker is and how to log
 * in to it.
 */
public class GenericConnectionParameters {

  private static final String ADVANCED = "Advanced";

  @Parameter
  @Example("localhost")
  @Summary("The host of the AMQP broker.")
  private String host;

  /**
   * When unset, the provider uses 5672, or 5671 with TLS.
   */
  @Parameter
  @Optional
  @Example("5672")
  @Summary("The port of the AMQP broker. Defaults to 5672, or 5671 when TLS is used.")
  private Integer port;

  @Parameter
  @Optional(defaultValue = "/")
  @DisplayName("Virtual Host")
  @Summary("The virtual host to connect to.")
  private String virtualHost;

  /**
   * Username and password are optional only because SASL does without them. Without SASL, the
   * provider requires both when it is initialised.
   */
  @Parameter
  @Optional
  @Summary("The user to authenticate as. Required unless SASL is used.")
  private String username;

  @Parameter
  @Optional
  @Summary("The password of the user. Required unless SASL is used.")
  private String password;

  @Parameter
  @Optional(defaultValue = "60")
  @Expression(NOT_SUPPORTED)
  @Placement(tab = ADVANCED)
  @Summary("The requested heartbeat timeout, in seconds. 0 disables heartbeats.")
  private int heartbeatTimeout;

  @Parameter
  @Optional(defaultValue = "67108864")
  @Expression(NOT_SUPPORTED)
  @Placement(tab = ADVANCED)
  @Summary("The largest message body, in bytes, accepted from the broker.")
  private int maxInboundMessageBodySize;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @DisplayName("Use SASL")
  @Summary("Whether to authenticate with the SASL EXTERNAL mechanism. Requires TLS.")
  private boolean useSasl;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @DisplayName("Use TLS")
  @Summary("Whether to connect over TLS.")
  private boolean useTls;

  @Parameter
  @Optional(defaultValue = "false")
  @Expression(NOT_SUPPORTED)
  @DisplayName("Use SNI")
  @Summary("Whether to send the host name with Server Name Indication. Requires TLS.")
  private boolean useSni;

  /**
   * When unset, the client's own handshake timeout applies.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  @Placement(tab = ADVANCED)
  @Summary("The timeout of the AMQP handshake, in handshakeTimeoutTimeUnit.")
  private Integer handshakeTimeout;

  @Parameter
  @Optional(defaultValue = "MILLISECONDS")
  @Expression(NOT_SUPPORTED)
  @Example("MILLISECONDS")
  @Placement(tab = ADVANCED)
  @Summary("The time unit of handshakeTimeout.")
  private TimeUnit handshakeTimeoutTimeUnit;

  /**
   * Tried in order after the primary address.
   */
  @Parameter
  @Optional
  @Expression(NOT_SUPPORTED)
  @Placement(tab = ADVANCED)
  @Summary("Brokers to try, in order, when the primary one cannot be reached.")
  private List<AmqpAddress> fallbackAddresses;

  public String getHost() {
    return host;
  }

  /**
   * @return the configured port, or null when it was left unset
   */
  public Integer getPort() {
    return port;
  }

  public String getVirtualHost() {
    return virtualHost;
  }

  /**
   * @return the username, or "" when it was left unset
   */
  public String getUsername() {
    return username == null ? "" : username;
  }

  /**
   * @return the password, or "" when it was left unset
   */
  public String getPassword() {
    return password == null ? "" : password;
  }

  public int getHeartbeatTimeout() {
    return heartbeatTimeout;
  }

  public int getMaxInboundMessageBodySize() {
    return maxInboundMessageBodySize;
  }

  public boolean isUseSasl() {
    return useSasl;
  }

  public boolean isUseTls() {
    return useTls;
  }

  public boolean isUseSni() {
    return useSni;
  }

  /**
   * @return the handshake timeout in handshakeTimeoutTimeUnit, or null when it was left unset
   */
  public Integer getHandshakeTimeout() {
    return handshakeTimeout;
  }

  public TimeUnit getHandshakeTimeoutTimeUnit() {
    return handshakeTimeoutTimeUnit;
  }

  /**
   * @return the fallback addresses, or null when none were configured
   */
  public List<AmqpAddress> getFallbackAddresses() {
    return fallbackAddresses;
  }
}
