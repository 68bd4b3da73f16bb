// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;

import org.mule.runtime.api.metadata.MediaType;

public class Result<T, A> {

  private final T output;
  private final A attributes;
  private final MediaType mediaType;

  private Result(T output, A attributes, MediaType mediaType) {
    this.output = output;
    this.attributes = attributes;
    this.mediaType = mediaType;
  }

  public static <T, A> Builder<T, A> builder() {
    return new Builder<>();
  }

  // The output itself (may be null); attributes and media type come as Optional.
  public T getOutput() {
    return output;
  }

  public Optional<A> getAttributes() {
    return Optional.ofNullable(attributes);
  }

  public Optional<MediaType> getMediaType() {
    return Optional.ofNullable(mediaType);
  }

  public static class Builder<T, A> {

    private T output;
    private A attributes;
    private MediaType mediaType;

    public Builder<T, A> output(T output) {
      this.output = output;
      return this;
    }

    public Builder<T, A> attributes(A attributes) {
      this.attributes = attributes;
      return this;
    }

    public Builder<T, A> mediaType(MediaType mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    public Result<T, A> build() {
      return new Result<>(output, attributes, mediaType);
    }
  }
}
