/*
 * Holds the settings shared by one AMQP extension configuration: the body encoding and
 * content-type defaults, whether missing queues and exchanges are created from fallback
 * definitions, the consumer, publisher and quality-of-service parameter groups, and the outbound
 * correlation-id strategy. The runtime fills the annotated fields from the configuration element,
 * and the class annotations attach the listed operations, connection provider and listener source
 * to this configuration. Components read the values through the getters, and getEncoding
 * substitutes the runtime default encoding when no encoding was configured.
 */
package com.calralia.extensions.amqp.internal.config;

import com.calralia.extensions.amqp.api.config.AmqpConsumerConfig;
import com.calralia.extensions.amqp.api.config.AmqpPublisherConfig;
import com.calralia.extensions.amqp.api.config.QualityOfService;
import com.calralia.extensions.amqp.internal.connection.provider.GenericConnectionProvider;
import com.calralia.extensions.amqp.internal.listener.AmqpListener;
import com.calralia.extensions.amqp.internal.operation.AmqpAck;
import com.calralia.extensions.amqp.internal.operation.AmqpConsume;
import com.calralia.extensions.amqp.internal.operation.AmqpPublish;
import com.calralia.extensions.amqp.internal.operation.AmqpPublishConsume;
import com.calralia.extensions.amqp.internal.operation.AmqpReject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.parameter.OutboundCorrelationStrategy;

/**
 * Registered under the name config; the five listed operations and the listener source are
 * attached to this configuration, and connections come only from the single listed provider.
 */
@Configuration(name = "config")
@Operations({AmqpConsume.class, AmqpPublish.class, AmqpPublishConsume.class, AmqpAck.class, AmqpReject.class})
@ConnectionProviders(GenericConnectionProvider.class)
@Sources(AmqpListener.class)
public class AmqpConfig
{
    //Default encoding for Mule.
    @DefaultEncoding
    private String muleEncoding;

    /**
     * The default encoding of the Message body to be used if the message doesn't communicate it
     */
    @Parameter
    @Optional
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Summary("The default encoding of the Message body to be used if the message doesn't communicate it")
    private String encoding;

    /**
     * The default contentType of the link message body to be used if the message doesn't communicate it
     */
    @Parameter
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Optional(defaultValue = "*/*")
    @Summary("The default contentType of the link message body to be used if the message doesn't communicate it")
    private String contentType;

    /**
     * Whether non existing queues are created in the AMQP Broker according to the fallback definition.
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Summary("Whether non existing queues will be created according to the fallback definition or an error will be raised if they do not exist.")
    private boolean createFallbackQueue;

    /**
     * Whether non existing exchanges are created in the AMQP Broker according to the fallback definition.
     */
    @Parameter
    @Optional(defaultValue = "true")
    @Summary("Whether non existing exchanges will be created according to the fallback definition or an error will be raised if they do not exist.")
    private boolean createFallbackExchange;

    /**
     * Configuration parameters for consuming messages from a AMQP queue.
     */
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Placement(tab = "Consumer")
    @ParameterGroup(name = "Consumer Config", showInDsl = true)
    @Summary("Configuration parameters for consuming messages from a AMQP queue")
    private AmqpConsumerConfig consumerConfig;

    /**
     * Configuration parameters for publishing messages over an AMQP exchange.
     */
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Placement(tab = "Publisher")
    @ParameterGroup(name = "Publisher Config", showInDsl = true)
    @Summary("Configuration parameters for consuming messages from a AMQP queue")
    private AmqpPublisherConfig publisherConfig;

    /**
     * Quality of Service configuration parameters.
     */
    @Expression(ExpressionSupport.NOT_SUPPORTED)
    @Placement(tab = "Quality of Service")
    @ParameterGroup(name = "Quality of Service Config", showInDsl = true)
    @Summary("Quality of Service Config")
    private QualityOfService qualityOfService;

    /**
     * Whether to send a correlationId
     */
    @Parameter
    @Optional(defaultValue = "AUTO")
    private OutboundCorrelationStrategy sendCorrelationId = OutboundCorrelationStrategy.AUTO;

    // Consumer parameter group; because showInDsl is true, its fields appear in the Consumer tab
    // and as a nested element in the DSL.
    public AmqpConsumerConfig getConsumerConfig()
    {
        return consumerConfig;
    }

    // Replaces the whole consumer group object rather than individual fields within it.
    public void setConsumerConfig(AmqpConsumerConfig consumerConfig)
    {
        this.consumerConfig = consumerConfig;
    }

    // Publisher parameter group, shown in the Publisher tab.
    public AmqpPublisherConfig getPublisherConfig()
    {
        return publisherConfig;
    }

    public void setPublisherConfig(AmqpPublisherConfig publisherConfig)
    {
        this.publisherConfig = publisherConfig;
    }

    public String getContentType()
    {
        return contentType;
    }

    // An explicitly configured encoding wins; otherwise the runtime default injected into
    // muleEncoding is used. For example, with encoding unset and a runtime default of UTF-8 the
    // result is UTF-8, while with encoding set to ISO-8859-1 the runtime default is ignored.
    public String getEncoding()
    {
        return encoding == null ? muleEncoding : encoding;
    }

    // Quality-of-service group; there is no setter, so this value changes only through runtime
    // injection.
    public QualityOfService getQualityOfService()
    {
        return qualityOfService;
    }

    // AUTO comes both from the field initializer and from the parameter default, so the value is
    // AUTO even when the field is never injected.
    public OutboundCorrelationStrategy getSendCorrelationId()
    {
        return sendCorrelationId;
    }

    // The parameter default is true, but the primitive field starts as false when an instance is
    // built without injection and this setter is never called.
    public boolean isCreateFallbackQueue()
    {
        return createFallbackQueue;
    }

    public void setCreateFallbackQueue(boolean createFallbackQueue)
    {
        this.createFallbackQueue = createFallbackQueue;
    }

    // Same defaults as the queue flag: true through the parameter, false for an uninjected
    // instance.
    public boolean isCreateFallbackExchange()
    {
        return createFallbackExchange;
    }

    public void setCreateFallbackExchange(boolean createFallbackExchange)
    {
        this.createFallbackExchange = createFallbackExchange;
    }
}
