// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.metadata;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The runtime declares DataType as an interface; here it is a final class with a package-private
 * constructor.
 */
public final class DataType {

  public static final DataType BYTE_ARRAY = new DataType(byte[].class, MediaType.parse("application/octet-stream"));
  public static final DataType STRING = new DataType(String.class, MediaType.parse("text/plain"));

  private final Class<?> type;
  private final MediaType mediaType;

  DataType(Class<?> type, MediaType mediaType) {
    this.type = type;
    this.mediaType = mediaType;
  }

  public static DataTypeParamsBuilder builder() {
    return new DataTypeParamsBuilder();
  }

  // String: text/plain in the JVM default charset; byte[] and InputStream: application/octet-stream;
  // anything else (null included): application/java.
  public static DataType fromObject(Object value) {
    if (value instanceof String) {
      return new DataType(String.class, MediaType.parse("text/plain").withCharset(Charset.defaultCharset()));
    }
    if (value instanceof byte[]) {
      return new DataType(byte[].class, MediaType.parse("application/octet-stream"));
    }
    if (value instanceof InputStream) {
      return new DataType(value.getClass(), MediaType.parse("application/octet-stream"));
    }
    return new DataType(value == null ? Object.class : value.getClass(), MediaType.parse("application/java"));
  }

  public Class<?> getType() {
    return type;
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  @Override
  public String toString() {
    return "DataType[" + type.getName() + ", " + mediaType + "]";
  }
}
