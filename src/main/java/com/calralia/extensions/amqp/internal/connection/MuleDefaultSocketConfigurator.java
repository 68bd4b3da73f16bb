/*
 * Applies the RabbitMQ client's default socket setup, then sets keep-alive and, when given, the
 * read timeout and the receive and send buffer sizes. Instances come only from the nested Builder,
 * which passes its values to the private constructor at build time.
 */
package com.calralia.extensions.amqp.internal.connection;

import com.rabbitmq.client.DefaultSocketConfigurator;

import java.io.IOException;
import java.net.Socket;

public class MuleDefaultSocketConfigurator extends DefaultSocketConfigurator
{
    private boolean keepAlive;
    private Long soTimeout;
    private Integer receiveBufferSize;
    private Integer sendBufferSize;

    private MuleDefaultSocketConfigurator(boolean keepAlive, Long soTimeout, Integer receiveBufferSize, Integer sendBufferSize)
    {
        this.keepAlive = keepAlive;
        this.soTimeout = soTimeout;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
    }

    @Override
    public void configure(Socket socket) throws IOException
    {
        // The library defaults run first, so the settings below are applied after them and take
        // precedence where they overlap.
        super.configure(socket);

        // Keep-alive is always set; a builder that never called withKeepAlive yields false.
        socket.setKeepAlive(keepAlive);
        // A null timeout leaves the socket's existing timeout untouched; otherwise the value is
        // narrowed to int, as Socket.setSoTimeout requires.
        if (soTimeout != null)
        {
            socket.setSoTimeout(soTimeout.intValue());
        }

        if (receiveBufferSize != null)
        {
            socket.setReceiveBufferSize(receiveBufferSize);
        }

        if (sendBufferSize != null)
        {
            socket.setSendBufferSize(sendBufferSize);
        }
    }

    public static class Builder
    {
        private boolean keepAlive;
        private Long soTimeout;
        private Integer receiveBufferSize;
        private Integer sendBufferSize;

        private Builder(){}

        public Builder withKeepAlive(boolean keepAlive)
        {
            this.keepAlive = keepAlive;
            return this;
        }

        public Builder withSoTimeout(Long soTimeout)
        {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder withReceiveBufferSize(Integer receiveBufferSize)
        {
            this.receiveBufferSize = receiveBufferSize;
            return this;
        }

        public Builder withSendBufferSize(Integer sendBufferSize)
        {
            this.sendBufferSize = sendBufferSize;
            return this;
        }

        public static Builder newInstance()
        {
            return new Builder();
        }

        /**
         * Each call creates a new configurator from the builder's current values, so the builder
         * can be changed and reused afterwards.
         */
        public MuleDefaultSocketConfigurator build()
        {
            return new MuleDefaultSocketConfigurator(keepAlive, soTimeout, receiveBufferSize, sendBufferSize);
        }
    }
}
