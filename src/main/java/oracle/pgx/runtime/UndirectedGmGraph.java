package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A graph in which every edge is listed at both of its ends.
 */
public class UndirectedGmGraph extends GmGraph {
  public UndirectedGmGraph(DataStructureFactory arrayFactory) {
    super(arrayFactory);
  }
}
