package com.calralia.extensions.amqp.api.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A fallback broker address, tried in order after the primary host when connecting.
 */
public class AmqpAddress {

  @Parameter
  @Example("broker2.example.com")
  @Summary("The host of the fallback broker.")
  private String host;

  /**
   * Kept as a String and parsed as a decimal integer when connecting. When unset, the port of the
   * primary address is used.
   */
  @Parameter
  @Optional
  @Example("5672")
  @Summary("The port of the fallback broker. When not set, the port of the primary address is used.")
  private String port;

  /**
   * Leaves both fields null; they are filled from the configuration.
   */
  public AmqpAddress() {}

  public String getHost() {
    return host;
  }

  /**
   * @return the port as configured, or null when it was left unset
   */
  public String getPort() {
    return port;
  }
}
