/*
 * Checks and creates a named exchange on a channel. Passive declaration only asks the broker
 * whether the exchange exists and wraps an IOException in AmqpDeclarationException. Active
 * declaration creates the exchange from the definition's type and removal strategy. exchangeExists
 * gives a boolean instead of throwing.
 */
package com.calralia.extensions.amqp.internal.entity;

import com.calralia.extensions.amqp.api.model.ExchangeDefinition;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link AmqpDeclarer} interface that has all attributes required for declare a exchange
 */
public class AmqpExchangeDeclarer implements AmqpDeclarer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpExchangeDeclarer.class);
    private Channel channel;
    private ExchangeDefinition exchangeDefinition;
    private String exchangeName;

    public AmqpExchangeDeclarer(Channel channel, ExchangeDefinition exchangeDefinition, String exchangeName)
    {
        this.channel = channel;
        this.exchangeDefinition = exchangeDefinition;
        this.exchangeName = exchangeName;
    }

    @Override
    public void declarePassive() throws AmqpDeclarationException
    {
        try
        {
            channel.exchangeDeclarePassive(exchangeName);
        }
        catch (IOException e)
        {
            throw new AmqpDeclarationException("Error during active declaration of exchange " + exchangeName + ":" + e.getMessage(), e);
        }
    }

    @Override
    public void declareActive() throws AmqpDeclarationException
    {
        try
        {
            // The enum constant name is lowercased, so a constant FANOUT is sent as "fanout".
            // Durable and auto-delete come from the removal strategy, and no extra arguments are
            // passed.
            channel.exchangeDeclare(exchangeName, exchangeDefinition.getType().name().toLowerCase(),
                    exchangeDefinition.getRemovalStrategy().isDurable(),
                    exchangeDefinition.getRemovalStrategy().isAutoDelete(),
                    new HashMap<>());
        }
        catch (IOException e)
        {
            throw new AmqpDeclarationException("Error during active declaration of exchange " + exchangeName + ":" + e.getMessage(), e);
        }
    }

    public boolean exchangeExists()
    {
        try
        {
            //The default exchange (empty name) is treated as existing
            if(exchangeName.contentEquals(""))
            {
                // Returns before any broker call, so the empty name never reaches
                // exchangeDeclarePassive.
                return true;
            }
            channel.exchangeDeclarePassive(exchangeName);
        }
        catch (IOException e)
        {
            // Every IOException is reported as "does not exist", whatever its cause.
            return false;
        }
        LOGGER.debug("Validated presence of exchange: " + exchangeName);
        return true;
    }
}
