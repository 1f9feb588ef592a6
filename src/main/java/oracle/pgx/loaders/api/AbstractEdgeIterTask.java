package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Reads the edges of one partition. Every kept edge has exactly one entry in srcs, in dests and
 * in each property helper, so all stay aligned by edge position.
 */
public abstract class AbstractEdgeIterTask extends AbstractReaderTask {
  protected final OnMissingVertex onMissingVertex;
  protected final BigIntSegmentList srcs;
  protected final PropReadHelper[] ePropHelpers;
  protected final int numEdgeProps;
  protected final List<GraphPropertyConfig> edgePropertyConfigs;

  private final BigIntSegmentList dests;
  private final VertexKeyMappingBuilder vertexKeyMappingBuilder;
  private final boolean deferVertexMerging;
  private AdditionalVertexKeyData.Adder missingVerticesAdder;
  private int edgeLabelPropIdx;
  private int edgeKeyPropIdx;

  protected AbstractEdgeIterTask(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount,
      VertexKeyMappingBuilder vertexKeyMappingBuilder, BigIntSegmentList srcs, BigIntSegmentList dests,
      PropReadHelper[] ePropHelpers, GraphConfig config, boolean deferVertexMerging, Set<String> loggedMissedKeys) {
    super(totalCount, loggedMissedKeys);
    this.onMissingVertex = config.getErrorHandling().getOnMissingVertex();
    this.vertexKeyMappingBuilder = vertexKeyMappingBuilder;
    this.srcs = srcs;
    this.dests = dests;
    this.ePropHelpers = ePropHelpers;
    this.edgePropertyConfigs = config.getEdgeProps();
    this.numEdgeProps = edgePropertyConfigs.size();
    this.deferVertexMerging = deferVertexMerging;
  }

  /**
   * Decides on an edge whose vertex key is unknown: returns -1 to drop the edge, or appends the
   * placeholder id -2 to the target list and returns it.
   */
  protected abstract int handleMissingVertex(Object edgeKey, String vertexKey, BigIntSegmentList targetCollection)
      throws LoaderException;

  /**
   * Appends the id of the destination to dests; returns it, or -1 if the edge is dropped.
   */
  protected int checkAndAddDestVertex(Object key, LoaderEdge edge) throws LoaderException {
    return checkAndAddVertex(key, edge, dests);
  }

  /**
   * Appends the id of the source to srcs; returns it, or -1 if the edge is dropped, in which case
   * the destination entry of the edge is taken back.
   */
  protected int checkAndAddSrcVertex(Object key, LoaderEdge edge) throws LoaderException {
    int id = checkAndAddVertex(key, edge, srcs);
    if (id == -1) {
      dests.removeLast();
    }
    return id;
  }

  private int checkAndAddVertex(Object key, LoaderEdge edge, BigIntSegmentList target) throws LoaderException {
    int id = vertexKeyMappingBuilder.keyToIntId(key);
    if (id == -1) {
      return handleMissingVertex(edge.getId(), String.valueOf(key), target);
    }
    target.add(id);
    return id;
  }

  /**
   * When missing vertices are created, records which endpoints of the kept edge are still to be
   * created (id -2) and their keys.
   */
  protected void addDeferredVertices(int srcIdx, int dstIdx, Object srcKey, Object dstKey) {
    if (deferVertexMerging) {
      missingVerticesAdder.addEdge(srcIdx == -2, dstIdx == -2, srcKey, dstKey);
    }
  }

  protected void handleMissingEdgePropKey(long edgeId, String propKey) throws LoaderException {
    reportMissingPropKey(edgeId, propKey);
  }

  public void setMissingVerticesAdder(AdditionalVertexKeyData.Adder missingVerticesAdder) {
    this.missingVerticesAdder = missingVerticesAdder;
  }

  public int getEdgeLabelPropIdx() {
    return edgeLabelPropIdx;
  }

  public void setEdgeLabelPropIdx(int edgeLabelPropIdx) {
    this.edgeLabelPropIdx = edgeLabelPropIdx;
  }

  public int getEdgeKeyPropIdx() {
    return edgeKeyPropIdx;
  }

  public void setEdgeKeyPropIdx(int edgeKeyPropIdx) {
    this.edgeKeyPropIdx = edgeKeyPropIdx;
  }
}
