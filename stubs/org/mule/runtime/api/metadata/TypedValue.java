// Stand-in for the integration runtime's API: only what this connector calls.
package org.mule.runtime.api.metadata;

public class TypedValue<T> {

  private final T value;
  private final DataType dataType;

  public TypedValue(T value, DataType dataType) {
    this.value = value;
    this.dataType = dataType;
  }

  public static <T> TypedValue<T> of(T value) {
    return new TypedValue<>(value, DataType.fromObject(value));
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }
}
