package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

/**
 * The edges read from each partition, as an {@link EdgeMerger} takes them: the source and
 * destination ids and a property helper per column, aligned by edge position.
 */
public interface PartitionedEdgeGet {

  /**
   * Replaces the placeholder ids of endpoints created after loading by their vertex ids.
   */
  void fixEdgeSplits(TaskContext origin, List<GraphBuilderListener> listeners) throws InterruptedException;

  int getNumPartitions();

  int getNumProperties();

  BigIntSegmentList[] getSrcVertexSplits();

  BigIntSegmentList[] getDstVertexSplits();

  PropReadHelper[][] getPropSplits();

  boolean isEdgeLabelLoadingEnabled();

  int getEdgeLabelPropIdx();

  boolean isCreateEdgeMapping();

  int getEdgeKeyPropIdx();
}
