package oracle.pgx.common.util;

/**
 * Something that holds memory until it is closed.
 */
@FunctionalInterface
public interface MemoryResource extends AutoCloseable {
  @Override
  void close();
}
