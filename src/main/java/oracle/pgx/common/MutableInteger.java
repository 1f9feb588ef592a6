package oracle.pgx.common;

/**
 * A counter that is not shared between threads.
 */
public final class MutableInteger {
  private int value;

  public void set(int value) {
    this.value = value;
  }

  public int incrementAndGet() {
    return ++value;
  }
}
