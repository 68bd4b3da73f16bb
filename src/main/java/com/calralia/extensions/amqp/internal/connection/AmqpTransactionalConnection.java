package com.calralia.extensions.amqp.internal.connection;

import com.calralia.extensions.amqp.internal.common.AmqpCommons;
import com.calralia.extensions.amqp.internal.connection.channel.ChannelPool;
import com.calralia.extensions.amqp.internal.connection.channel.TransactionStatus;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownListener;

import java.io.IOException;
import java.util.Optional;

import org.mule.runtime.api.tx.TransactionException;
import org.mule.runtime.extension.api.connectivity.TransactionalConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles transactions related to the amqp client and channels
 *
 */
public class AmqpTransactionalConnection extends AmqpConnection implements TransactionalConnection
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpTransactionalConnection.class);
    private static final String COMMIT = "Commit";
    private static final String ROLLBACK = "Rollback";

    /**
     * Set and cleared by the listener registered in the constructor, following the broker's
     * blocked and unblocked notifications.
     */
    private volatile boolean blockedByBroker = false;

    /**
     * Creates an instance of {@link AmqpTransactionalConnection}
     *
     * @param connection A {@link Connection} to the AMQP Broker.
     */
    public AmqpTransactionalConnection(Connection connection)
    {
        super(connection);
        // Registered at construction, so the flag tracks broker blocking for the whole life of
        // this connection.
        connection.addBlockedListener(new BlockedListener()
        {
            @Override
            public void handleUnblocked() throws IOException
            {
                blockedByBroker = false;
            }

            @Override
            public void handleBlocked(String reason) throws IOException
            {
                blockedByBroker = true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void begin() throws TransactionException
    {
        // Only records STARTED in the channel manager. No broker call is made here.
        getAmqpChannelManager().changeTransactionStatus(TransactionStatus.STARTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit() throws TransactionException
    {
        try
        {
            // Commit and rollback both finish the transaction, so the channel is released even
            // when the broker call fails.
            executeTransactionAction(COMMIT, Channel::txCommit, true);
        }
        catch (IOException e)
        {
            throw new TransactionException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback() throws TransactionException
    {
        try
        {
            executeTransactionAction(ROLLBACK, Channel::txRollback, true);
        }
        catch (IOException e)
        {
            throw new TransactionException(e);
        }
    }

    private void executeTransactionAction(String action, ChannelAction channelAction, boolean finishTransaction) throws IOException
    {
        Optional<Channel> transactedChannel = getAmqpChannelManager().getTransactedChannel();
        // No transacted channel is bound, for example on a commit with no transactional work before
        // it: the transaction still ends, and the caller gets a TransactionException.
        if (!transactedChannel.isPresent())
        {
            getAmqpChannelManager().unbindChannel();
            throw new IOException("Unable to " + action + " transaction, the TX Channel doesn't exist.");
        }

        Channel txChannel = transactedChannel.get();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("AMQP Transaction " + action + " over Channel [" + txChannel + "]");
        }

        try
        {
            channelAction.execute(txChannel);
        }
        finally
        {
            // Cleanup order: close the channel, reset the status to NONE, then unbind the channel.
            // This runs in finally so a failed commit or rollback still leaves no stale
            // transaction behind.
            if (finishTransaction)
            {
                AmqpCommons.closeQuietly(txChannel);
                getAmqpChannelManager().changeTransactionStatus(TransactionStatus.NONE);
                getAmqpChannelManager().unbindChannel();
            }
        }
    }

    /**
     * Lets commit and rollback share one path through Channel::txCommit and Channel::txRollback,
     * both of which throw IOException.
     */
    @FunctionalInterface
    private interface ChannelAction
    {
        void execute(Channel channel) throws IOException;
    }


    /**
     * Sets a listener for connection blocked/unblocked notifications.
     *
     * @param muleBlockedListener
     *              listener to add
     */
    public void addBlockedListener(BlockedListener muleBlockedListener)
    {
        connection.addBlockedListener(muleBlockedListener);
    }

    /**
     * Indicates whether the connection is currently {@link BlockedListener#handleBlocked(String) blocked}.
     *
     * @return true if blocked, false if not currently blocked
     */
    public boolean isBlockedByBroker()
    {
        return blockedByBroker;
    }

    /**
     * Ends this connection's channel pool along with the connection.
     */
    @Override
    public void dispose()
    {
        ChannelPool.release(this);
        super.dispose();
    }

    /**
     * Adds a ShutdownListener on the connection.
     *
     * @param shutdownListener callback for the shutdown notification
     */
    public void addShutdownListener(ShutdownListener shutdownListener)
    {
        connection.addShutdownListener(shutdownListener);
    }
}
