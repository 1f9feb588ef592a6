package oracle.pgx.runtime.mutation;

import java.util.Arrays;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Turns a directed graph into an undirected one. Edge properties, labels and keys are not carried
 * over.
 */
public final class Undirect {

  private Undirect() {
  }

  /**
   * Lists each edge u-v at u and at v.
   *
   * @param keepSelfEdges keep edges from a vertex to itself (listed once)
   * @param keepMultiEdges keep several edges between the same two vertices
   * @param sortNeighbors sort the neighbours of each vertex by id
   */
  public static MutationResult<UndirectedGmGraph> undirect(DataStructureFactory arrayFactory, GmGraph graph,
      boolean keepSelfEdges, boolean keepMultiEdges, boolean sortNeighbors) {
    int n = graph.numNodes();
    long[] begin = new long[n + 1];
    for (int u = 0; u < n; u++) {
      for (long e = graph.begin(u); e < graph.begin(u + 1); e++) {
        int v = graph.nodeIdx(e);
        if (u != v) {
          begin[u + 1]++;
          begin[v + 1]++;
        } else if (keepSelfEdges) {
          begin[u + 1]++;
        }
      }
    }
    Arrays.parallelPrefix(begin, Long::sum);
    long[] cursor = Arrays.copyOf(begin, n);
    int[] neighbors = new int[(int) begin[n]];
    for (int u = 0; u < n; u++) {
      for (long e = graph.begin(u); e < graph.begin(u + 1); e++) {
        int v = graph.nodeIdx(e);
        if (u != v || keepSelfEdges) {
          neighbors[(int) cursor[u]++] = v;
        }
        if (u != v) {
          neighbors[(int) cursor[v]++] = u;
        }
      }
    }
    if (sortNeighbors || !keepMultiEdges) {
      for (int u = 0; u < n; u++) {
        Arrays.sort(neighbors, (int) begin[u], (int) begin[u + 1]);
      }
    }
    if (!keepMultiEdges) {
      int kept = 0;
      for (int u = 0; u < n; u++) {
        int from = (int) begin[u];
        int to = (int) begin[u + 1];
        begin[u] = kept;
        for (int i = from; i < to; i++) {
          if (i == from || neighbors[i] != neighbors[i - 1]) {
            neighbors[kept++] = neighbors[i];
          }
        }
      }
      begin[n] = kept;
      neighbors = Arrays.copyOf(neighbors, kept);
    }
    UndirectedGmGraph undirected = new UndirectedGmGraph(arrayFactory);
    undirected.overrideGraphData(begin, neighbors);
    return new MutationResult<>(undirected);
  }
}
