package oracle.pgx.runtime;

import java.util.Arrays;
import java.util.List;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * A graph in compressed sparse row form: the out-edges of vertex v are the edge indices
 * begin(v) .. begin(v + 1) - 1, and nodeIdx(e) is the destination of edge e. Optionally it holds
 * the reverse edges in the same form, the key of each vertex and the key of each edge.
 */
public class GmGraph {
  private final DataStructureFactory arrayFactory;
  private long[] begin = {0};
  private int[] nodeIdx = new int[0];
  private long[] rBegin;
  private int[] rNodeIdx;
  private IdType vertexKeyType = IdType.INTEGER;
  /** The key of each vertex id; null while each vertex id is its own key. */
  private Object[] vertexKeys;
  private EdgeKeyMappingImpl edgeKeyMapping;
  /** After a semi-sort: the index each edge had when the edge key mapping was built. */
  private int[] mergedEdgeIndex;

  public GmGraph(DataStructureFactory arrayFactory) {
    this.arrayFactory = arrayFactory;
  }

  public void overrideGraphData(long[] begin, int[] nodeIdx) {
    this.begin = begin;
    this.nodeIdx = nodeIdx;
  }

  /**
   * Sorts the out-edges of each vertex by destination id, keeping equal destinations in their
   * order. The edge label, the edge properties and the edge keys move with their edges.
   */
  public void doSemiSort(ObjectHolder<GmStringProperty> edgeLabel, List<GmProperty<?>> edgeProps) {
    int[] order = new int[nodeIdx.length];
    Arrays.setAll(order, i -> i);
    for (int v = 0; v < numNodes(); v++) {
      IntArrays.mergeSort(order, (int) begin[v], (int) begin[v + 1],
          (a, b) -> Integer.compare(nodeIdx[a], nodeIdx[b]));
    }
    int[] sorted = new int[order.length];
    Arrays.setAll(sorted, i -> nodeIdx[order[i]]);
    nodeIdx = sorted;
    for (GmProperty<?> prop : edgeProps) {
      prop.permute(order);
    }
    if (edgeLabel != null && edgeLabel.get() != null) {
      edgeLabel.get().permute(order);
    }
    if (mergedEdgeIndex != null) {
      Arrays.setAll(order, i -> mergedEdgeIndex[order[i]]);
    }
    mergedEdgeIndex = order;
  }

  public DataStructureFactory getArrayFactory() {
    return arrayFactory;
  }

  /**
   * Builds the in-edges of each vertex: rNodeIdx(r) for r in rBegin(v) .. rBegin(v + 1) - 1 are
   * the sources of the edges into v, in ascending order.
   */
  public void makeReverseEdges() {
    int n = numNodes();
    rBegin = new long[n + 1];
    for (int dst : nodeIdx) {
      rBegin[dst + 1]++;
    }
    Arrays.parallelPrefix(rBegin, Long::sum);
    long[] cursor = Arrays.copyOf(rBegin, n);
    rNodeIdx = new int[nodeIdx.length];
    for (int v = 0; v < n; v++) {
      for (long e = begin[v]; e < begin[v + 1]; e++) {
        rNodeIdx[(int) cursor[nodeIdx[(int) e]]++] = v;
      }
    }
  }

  public void overrideVertexKeyMapping(VertexKeyMappingBuilder builder) {
    vertexKeyType = builder.getIdType();
    vertexKeys = builder.toKeyArray();
  }

  public void overrideEdgeKeyMapping(EdgeKeyMappingImpl mapping) {
    edgeKeyMapping = mapping;
  }

  public int numNodes() {
    return begin.length - 1;
  }

  public long numEdges() {
    return nodeIdx.length;
  }

  public long begin(int vertex) {
    return begin[vertex];
  }

  public int nodeIdx(long edge) {
    return nodeIdx[(int) edge];
  }

  public long rBegin(int vertex) {
    return rBegin[vertex];
  }

  public int rNodeIdx(long reverseEdge) {
    return rNodeIdx[(int) reverseEdge];
  }

  /**
   * The key of the edge, or its index if the graph has no edge keys.
   */
  public long edgeId2LongKey(long edge) {
    if (edgeKeyMapping == null) {
      return edge;
    }
    return edgeKeyMapping.getKey(mergedEdgeIndex == null ? edge : mergedEdgeIndex[(int) edge]);
  }

  public IdType getVertexKeyType() {
    return vertexKeyType;
  }

  public boolean isIdentityVertexKeyMapping() {
    return vertexKeys == null;
  }

  public Object vertexIdToKey(int vertex) {
    return vertexKeys[vertex];
  }
}
