package com.calralia.extensions.amqp.api.exception;

import static java.util.Optional.ofNullable;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Defines the errors that the module publishes, consumes, acknowledges or rejects AMQP messages.
 */
public enum AmqpError implements ErrorTypeDefinition<AmqpError> {

  /**
   * Errors consuming invoked operations.
   */
  CONSUMING,
  QUEUE_NOT_FOUND,
  /**
   * Creation of an exchange or queue is not allowed.
   */
  CREATION_NOT_ALLOWED,
  /**
   * The only child of CONSUMING.
   */
  TIMEOUT(CONSUMING),
  /**
   * Errors publishing messages.
   */
  PUBLISHING,
  EXCHANGE_NOT_FOUND,
  UNROUTABLE_MESSAGE,
  EXCHANGE_DECLARATION,
  IO,
  /**
   * ILLEGAL_BODY and BLOCKED_BROKER are the two children of PUBLISHING.
   */
  ILLEGAL_BODY(PUBLISHING),
  BLOCKED_BROKER(PUBLISHING),
  PUBLISHING_CONSUMING,
  /**
   * Error produced when an error is raised during the executions of acknowledge
   */
  ACKNOWLEDGING,
  DELIVER_TAG_NOT_FOUND,
  /**
   * Error produced when an error is raised during the executions of reject
   */
  REJECTING,
  REQUEUE,
  /**
   * Error obtaining a channel from the pool
   */
  NO_CHANNEL_AVAILABLE;

  /**
   * Stays null for constants declared without a parent, so their getParent() is empty.
   */
  private ErrorTypeDefinition<?> parentErrorType;

  AmqpError(ErrorTypeDefinition parentErrorType) {
    this.parentErrorType = parentErrorType;
  }

  AmqpError() {}

  @Override
  public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
    return ofNullable(parentErrorType);
  }
}
