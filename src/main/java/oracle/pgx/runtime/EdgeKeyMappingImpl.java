package oracle.pgx.runtime;

/**
 * The key of each edge, by edge index in the order the edges were merged.
 */
public class EdgeKeyMappingImpl {
  private final long[] keys;

  public EdgeKeyMappingImpl(long[] keys) {
    this.keys = keys;
  }

  public long getKey(long edgeIndex) {
    return keys[(int) edgeIndex];
  }
}
