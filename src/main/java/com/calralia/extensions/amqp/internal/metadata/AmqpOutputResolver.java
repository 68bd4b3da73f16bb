/*
 * Declares the consume operation's output as a static metadata type that accepts any Java value,
 * under the AMQPMetadata category, so the body's type is left unconstrained.
 */
package com.calralia.extensions.amqp.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

public class AmqpOutputResolver extends OutputStaticTypeResolver
{

    @Override
    public String getCategoryName()
    {
        return "AMQPMetadata";
    }

    @Override
    public MetadataType getStaticMetadata()
    {
        return new BaseTypeBuilder(MetadataFormat.JAVA)
                .anyType()
                .build();
    }
}
