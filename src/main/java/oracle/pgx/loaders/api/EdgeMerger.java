/*
 * Builds compressed sparse row arrays from the per-partition source and destination lists.
 * mergeEdges counts edges per source, prefix-sums the counts into begin, then places each edge at
 * the next free slot of its source. It records in positions where every partition-local edge
 * lands. The same positions then drive mergeColumn for each edge property, the label and the keys,
 * so every column lines up with nodeIdx. The getters return null until mergeEdges has run, and the
 * label and key getters stay null unless those are enabled.
 */
package oracle.pgx.loaders.api;

import java.util.Arrays;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

/**
 * Merges the edges read by the partitions into compressed sparse row form: edges ordered by
 * source id, in the order they were read among equal sources, each with its properties, label and
 * key.
 */
public abstract class EdgeMerger implements MemoryResource {
  protected final GraphConfig config;
  protected final DataStructureFactory dataStructureFactory;
  protected final int numVertices;
  private final PartitionedEdgeGet edgeGet;

  private long[] begin;
  private int[] nodeIdx;
  private GmStringProperty edgeLabel;
  private long[] edgeKeys;

  protected EdgeMerger(GraphConfig config, DataStructureFactory dataStructureFactory, int numVertices,
      PartitionedEdgeGet edgeGet) {
    this.config = config;
    this.dataStructureFactory = dataStructureFactory;
    this.numVertices = numVertices;
    this.edgeGet = edgeGet;
  }

  public void mergeEdges(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps)
      throws InterruptedException {
    BigIntSegmentList[] srcs = edgeGet.getSrcVertexSplits();
    BigIntSegmentList[] dsts = edgeGet.getDstVertexSplits();
    int numPartitions = edgeGet.getNumPartitions();

    // Each source s adds one to begin[s + 1]. After the prefix sum, begin[s] is the first slot of
    // s and begin[numVertices] is the edge total. For example, with 3 vertices and sources 0, 2,
    // 0, the counts [0,2,0,1] become [0,2,2,3].
    begin = new long[numVertices + 1];
    for (int p = 0; p < numPartitions; p++) {
      for (int i = 0; i < srcs[p].size(); i++) {
        begin[srcs[p].get(i) + 1]++;
      }
    }
    Arrays.parallelPrefix(begin, Long::sum);
    // cursor is advanced once per placed edge. With sources 0, 2, 0 it starts at [0,2,2], and the
    // edges land at positions 0, 2, 1. Partitions are walked in index order, so edges of equal
    // source keep partition order, then read order.
    long[] cursor = Arrays.copyOf(begin, numVertices);
    // The cast to int bounds the merged edge count by Integer.MAX_VALUE.
    nodeIdx = new int[(int) begin[numVertices]];
    // the position of each edge of each partition in the merged order
    int[][] positions = new int[numPartitions][];
    for (int p = 0; p < numPartitions; p++) {
      // Cancellation is checked once per partition, not once per edge.
      AbstractLoader.checkCancelled(origin);
      positions[p] = new int[(int) srcs[p].size()];
      for (int i = 0; i < positions[p].length; i++) {
        int position = (int) cursor[srcs[p].get(i)]++;
        positions[p][i] = position;
        nodeIdx[position] = dsts[p].get(i);
      }
    }

    List<GraphPropertyConfig> propConfigs = config.getEdgeProps();
    // Helper column i is merged into the property named by the i-th edge property config, using
    // its type and dimension.
    for (int propIdx = 0; propIdx < edgeGet.getNumProperties(); propIdx++) {
      GraphPropertyConfig propConfig = propConfigs.get(propIdx);
      GmProperty<?> prop = mergeColumn(propIdx, propConfig.getType(), propConfig.getDimension(), positions);
      edgeProps.put(propConfig.getName(), prop);
    }
    if (edgeGet.isEdgeLabelLoadingEnabled()) {
      edgeLabel = (GmStringProperty) mergeColumn(edgeGet.getEdgeLabelPropIdx(), PropertyType.STRING, 0, positions);
    }
    if (edgeGet.isCreateEdgeMapping()) {
      GmProperty<?> keys = mergeColumn(edgeGet.getEdgeKeyPropIdx(), PropertyType.LONG, 0, positions);
      edgeKeys = new long[nodeIdx.length];
      // The key column is merged as a LONG property, then unboxed element by element into a plain
      // array indexed by merged edge position.
      Arrays.setAll(edgeKeys, e -> (Long) keys.GET(e));
    }
  }

  private GmProperty<?> mergeColumn(int propIdx, PropertyType type, int dimension, int[][] positions) {
    PropReadHelper[][] propSplits = edgeGet.getPropSplits();
    // The property is sized for every merged edge. For each partition, prepareCopy is given the
    // property, then copyNextElement is called once per edge with its merged position, in read
    // order.
    GmProperty<?> prop = LoaderUtils.allocatePropertyForSize(dataStructureFactory, type, dimension,
        nodeIdx.length, propSplits, propIdx);
    for (int p = 0; p < positions.length; p++) {
      propSplits[p][propIdx].prepareCopy(prop);
      for (int position : positions[p]) {
        propSplits[p][propIdx].copyNextElement(position);
      }
    }
    return prop;
  }

  public long[] getBegin() {
    return begin;
  }

  public int[] getNodeIdx() {
    return nodeIdx;
  }

  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  /**
   * The key of each edge, in merged order.
   */
  public long[] getEdgeKeyMappingArray() {
    return edgeKeys;
  }
}
