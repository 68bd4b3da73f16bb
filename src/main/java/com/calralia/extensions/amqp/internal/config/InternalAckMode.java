package com.calralia.extensions.amqp.internal.config;

/**
 * The supported AMQP channel acknowledgement modes.
 *
 */
public enum InternalAckMode
{

    /**
     * Once the message is sent to the consumer it is acknowledged.
     */
    IMMEDIATE(true),

    /**
     * Messages will be acknowledged if there's were no errors in the flow of a Mule application.
     */
    AUTO(false),

    /**
     * It is up to the user to acknowledge a message.
     */
    MANUAL(false),

    /**
     * It its up to the user to commit the changes but the messages will be acknowledged individually whenever a {@link AmqpAck} or {@link AmqpReject} operation is used
     */
    TRANSACTED(false);

    /**
     * True only for IMMEDIATE, where a message counts as acknowledged once delivered. Every other
     * mode relies on a later acknowledgement by the flow or the user.
     */
    private final boolean autoAck;

    InternalAckMode(boolean autoAck)
    {
        this.autoAck = autoAck;
    }

    /**
     * Returns the autoAck flag under the immediate-ack name.
     */
    public boolean isImmediateAck()
    {
        return autoAck;
    }
}
