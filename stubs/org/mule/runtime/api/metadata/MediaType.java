// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.metadata;

import java.nio.charset.Charset;
import java.util.Optional;

// "type/subtype" with an optional charset; other parameters are dropped.
public final class MediaType {

  public static final MediaType ANY = new MediaType("*", "*", null);

  private final String primaryType;
  private final String subType;
  private final Charset charset;

  private MediaType(String primaryType, String subType, Charset charset) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.charset = charset;
  }

  // Throws IllegalArgumentException when there is no "type/subtype" part.
  public static MediaType parse(String value) {
    if (value == null) {
      throw new IllegalArgumentException("Media type is null");
    }
    String[] parts = value.split(";");
    String[] types = parts[0].trim().split("/");
    if (types.length != 2 || types[0].trim().isEmpty() || types[1].trim().isEmpty()) {
      throw new IllegalArgumentException("Invalid media type: " + value);
    }
    Charset charset = null;
    for (int i = 1; i < parts.length; i++) {
      String[] param = parts[i].split("=", 2);
      if (param.length == 2 && param[0].trim().equalsIgnoreCase("charset")) {
        charset = Charset.forName(param[1].trim().replace("\"", ""));
      }
    }
    return new MediaType(types[0].trim(), types[1].trim(), charset);
  }

  public Optional<Charset> getCharset() {
    return Optional.ofNullable(charset);
  }

  public MediaType withCharset(Charset charset) {
    return new MediaType(primaryType, subType, charset);
  }

  @Override
  public String toString() {
    return primaryType + "/" + subType + (charset == null ? "" : "; charset=" + charset.name());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MediaType && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
