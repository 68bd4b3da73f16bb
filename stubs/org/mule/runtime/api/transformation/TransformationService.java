// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.transformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

import org.mule.runtime.api.metadata.DataType;

// Turns a String, byte[] or InputStream into byte[]; nothing else is supported.
public class TransformationService {

  public Object transform(Object value, DataType source, DataType target) {
    // This stub converts only to byte[] and throws IllegalArgumentException for anything else,
    // unlike the runtime's service, which uses registered transformers.
    if (target != null && target.getType() != byte[].class) {
      throw new IllegalArgumentException("Only byte[] targets are supported, got " + target);
    }
    if (value instanceof byte[]) {
      return value;
    }
    if (value instanceof String) {
      Charset charset = source == null ? Charset.defaultCharset()
          : source.getMediaType().getCharset().orElse(Charset.defaultCharset());
      return ((String) value).getBytes(charset);
    }
    if (value instanceof InputStream) {
      try {
        return ((InputStream) value).readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    throw new IllegalArgumentException("Cannot transform "
        + (value == null ? "null" : value.getClass().getName()) + " to byte[]");
  }
}
