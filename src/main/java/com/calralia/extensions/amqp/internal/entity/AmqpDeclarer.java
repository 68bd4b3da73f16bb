package com.calralia.extensions.amqp.internal.entity;

/**
 * Interface that defines passive and active declaration of exchanges and queues in AMQP.
 */
public interface AmqpDeclarer
{

    /**
     * Declare an exchange or queue passively. This method does not create the resource in case the exchange doesn't exists. It only validates existence.
     *<p/>
     * Checks if an object (exchange or queue) exists without changing any other state in the server or the library.
     * The client will get the "exchange.declare-ok", in which case it knows that the exchange exists.
     * If the exchange does not exist, the server will raise a channel exception(404, not-found).
     *
     * @throws AmqpDeclarationException in case the object doesn't exists.
     *
     */
    void declarePassive() throws AmqpDeclarationException;

    /**
     * Declare an exchange or queue actively. If it doesn't exists, it create a new one with attributes defined on the {@link AmqpDeclarer} implementing class.
     *
     * @throws AmqpDeclarationException
     */
    void declareActive() throws AmqpDeclarationException;
}
