/*
 * Checks, creates and binds a named queue on a channel. Passive and active declaration wrap an
 * IOException in AmqpDeclarationException. Active declaration also binds the queue to an exchange
 * when the definition names one. queueExists runs the broker's failure through the consume
 * resolver chain, so only a not-found result becomes false.
 */
package com.calralia.extensions.amqp.internal.entity;

import com.calralia.extensions.amqp.api.exception.AmqpQueueNotFoundException;
import com.calralia.extensions.amqp.api.model.QueueDefinition;
import com.calralia.extensions.amqp.internal.exception.resolver.ConsumeExceptionResolver;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * queue declarer has all attributes or metadata required to declare queue
 */
public class AmqpQueueDeclarer implements AmqpDeclarer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpQueueDeclarer.class);

    private Channel channel;
    private QueueDefinition queueDefinition;
    private String queueName;
    /**
     * Used only by queueExists. It classifies a failed passive declare as queue-not-found or as
     * some other error.
     */
    private ConsumeExceptionResolver exceptionResolver = new ConsumeExceptionResolver();

    public AmqpQueueDeclarer(Channel channel, QueueDefinition queueDefinition, String queueName)
    {
        this.channel = channel;
        this.queueDefinition = queueDefinition;
        this.queueName = queueName;
    }

    @Override
    public void declarePassive() throws AmqpDeclarationException
    {
        try
        {
            channel.queueDeclarePassive(queueName);
        }
        catch (IOException e)
        {
            throw new AmqpDeclarationException("Error during active declaration of queue " + queueName + ":" + e.getMessage(),e);
        }
    }

    @Override
    public void declareActive() throws AmqpDeclarationException
    {
        try
        {
            // Declared non-exclusive, so other connections may use the queue. Durable and
            // auto-delete come from the removal strategy.
            channel.queueDeclare(queueName, queueDefinition.getRemovalStrategy().isDurable(),
                    false, queueDefinition.getRemovalStrategy().isAutoDelete(), new HashMap<String, Object>());
            if(queueDefinition.getExchangeToBind()!=null) {
                // Without a binding key, the queue name is the routing key. Example: queue
                // "orders" with no key binds with "orders".
                channel.queueBind(queueName, queueDefinition.getExchangeToBind(),
                        queueDefinition.getBindingRoutingKey() == null ? queueName : queueDefinition.getBindingRoutingKey());
            }
        }
        catch (IOException e)
        {
            throw new AmqpDeclarationException("Error during active declaration of queue " + queueName + ":" + e.getMessage(),e);
        }
    }

    public boolean queueExists() throws IOException {
        try
        {
            channel.queueDeclarePassive(queueName);
        }
        catch (IOException e)
        {
            // Only a resolution to AmqpQueueNotFoundException means absent. Any other failure is
            // rethrown unchanged as the original IOException.
            if(exceptionResolver.resolveException(e) instanceof AmqpQueueNotFoundException)
            {
                return false;
            }else{
                throw e;
            }
        }
        LOGGER.debug("Validated presence of queue: "+ queueName);
        return true;
    }

}
