package oracle.pgx.runtime.property;

import java.util.Arrays;

import oracle.pgx.common.types.PropertyType;

/**
 * The values of one property, one per vertex or edge index. New properties hold the type's
 * default value.
 */
public class GmProperty<T> implements AutoCloseable {
  private final PropertyType type;
  private Object[] values;

  public GmProperty(PropertyType type, int size) {
    this.type = type;
    this.values = new Object[size];
    Arrays.fill(values, type.getDefaultValue());
  }

  public PropertyType getType() {
    return type;
  }

  @SuppressWarnings("unchecked")
  public T GET(long index) {
    return (T) values[(int) index];
  }

  public void SET(long index, T value) {
    values[(int) index] = value;
  }

  public long size() {
    return values.length;
  }

  /**
   * Reorders the values: the value at index i becomes the one that was at order[i].
   */
  public void permute(int[] order) {
    Object[] old = values;
    values = new Object[order.length];
    for (int i = 0; i < order.length; i++) {
      values[i] = old[order[i]];
    }
  }

  @Override
  public void close() {
    values = new Object[0];
  }
}
