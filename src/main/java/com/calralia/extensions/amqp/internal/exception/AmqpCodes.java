package com.calralia.extensions.amqp.internal.exception;

/**
 * Class that holds error codes returned ShutdownSignalExceptions
 */
public class AmqpCodes
{
    //Routing codes
    public static final int NO_ROUTE = 312;
    /**
     * Reply codes read from the channel.close reason of a ShutdownSignalException. 312 and 313 map
     * to an unroutable-message error on publish.
     */
    public static final int NO_CONSUMERS = 313;

    //Other AMQP channel codes
    public static final int ACCESS_REFUSED = 403;
    /**
     * On consume this maps to queue-not-found, and on publish to exchange-not-found.
     */
    public static final int NOT_FOUND = 404;
    public static final int ALREADY_EXISTS = 405;
    public static final int IN_USE = 406;
    public static final int INVALID_ROUTING_KEY = 407;
    /**
     * Mapped to a consume timeout.
     */
    public static final int REQUEST_TIMEOUT = 408;
    public static final int INVALID_ARGUMENT = 409;

    //Connection exception
    public static final int NOT_ALLOWED = 530;

    //Unsupported Protocol Version
    public static final int UNSUPPORTED_PROTOCOL_VERSION = 542;
}
