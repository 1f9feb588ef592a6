package oracle.pgx.common;

/**
 * Holds one value; used as an out-parameter.
 */
public final class ObjectHolder<T> {
  private T value;

  public void set(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }
}
