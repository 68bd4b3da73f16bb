// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;

// Mutable: every call changes this builder and returns it.
public class DataTypeParamsBuilder {

  private Class<?> type = Object.class;
  private MediaType mediaType = MediaType.ANY;
  private Charset charset;

  DataTypeParamsBuilder() {}

  // A null media type leaves the current one (*/* by default).
  public DataTypeParamsBuilder mediaType(String mediaType) {
    if (mediaType != null) {
      this.mediaType = MediaType.parse(mediaType);
    }
    return this;
  }

  public DataTypeParamsBuilder charset(Charset charset) {
    this.charset = charset;
    return this;
  }

  public DataType build() {
    return new DataType(type, charset == null ? mediaType : mediaType.withCharset(charset));
  }
}
