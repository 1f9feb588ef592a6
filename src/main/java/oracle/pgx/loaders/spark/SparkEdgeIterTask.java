package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.AbstractEdgeIterTask;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the edges of one Spark partition. Every edge that is kept appends exactly one entry to
 * srcs, dests and each edge property helper, so all of them stay aligned by edge position.
 */
public final class SparkEdgeIterTask extends AbstractEdgeIterTask {
  private static final Logger LOG = LoggerFactory.getLogger(SparkEdgeIterTask.class);
  private final boolean loadEdgeLabel;
  private final boolean createEdgeIndexOrMapping;

  protected final SparkLoader loader;
  protected final SparkParser parser;
  protected final int partition;

  /**
   * Constructor for handling the edges of one Spark partition.
   *
   * @param origin                  origin task context
   * @param listeners               list of graph builder listeners to be notified about Progress
   * @param totalCount              counters to total # of edges
   * @param vertexKeyMappingBuilder mutable vertex key mapping that is used to look up (internal) vertex IDs by
   *                                vertex keys.
   * @param srcs                    (out param) internal source node IDs of edges.
   * @param dests                   (out param) internal destination node IDs of edges.
   * @param ePropHelpers            (out param) helper for edge properties.
   * @param parser                  parser for edges.
   * @param loadEdgeLabel           is edge label loading configured
   * @param partition               partition id to read from
   */
  SparkEdgeIterTask(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      AtomicLong totalCount,
      VertexKeyMappingBuilder vertexKeyMappingBuilder,
      BigIntSegmentList srcs,
      BigIntSegmentList dests,
      PropReadHelper[] ePropHelpers,
      SparkParser parser,
      SparkLoader loader,
      boolean loadEdgeLabel,
      int partition,
      Set<String> loggedMissedKeys
  ) {
    super(origin, listeners, totalCount, vertexKeyMappingBuilder, srcs, dests,
        ePropHelpers, loader.getSparkGraphConfig(), loader.isDeferVertexMerging(), loggedMissedKeys);
    this.parser = parser;
    this.loader = loader;
    this.loadEdgeLabel = loadEdgeLabel;
    // Edge ids are stored as a property only when edge keys are to be loaded.
    this.createEdgeIndexOrMapping = loader.getSparkGraphConfig().isLoadEdgeKeys();
    this.partition = partition;
  }

  // returns -1 if the edge is to be ignored, -2 if the vertex is created later
  protected int handleMissingVertex(Object edgeKey,
                                    String vertexKey,
                                    BigIntSegmentList targetCollection) throws LoaderException {
    // IGNORE_EDGE adds nothing to targetCollection, so the caller must skip the edge.
    // CREATE_VERTEX appends the -2 placeholder itself so the list keeps one entry per edge.
    switch (onMissingVertex) {
      case IGNORE_EDGE:
        return -1;
      case ERROR:
        throw new LoaderException(ErrorMessages.getMessage("UNKNOWN_DESTINATION_NODE_KEY", vertexKey, edgeKey));
      case CREATE_VERTEX:
        targetCollection.add(-2);
        return -2;
      default:
        throw new IllegalArgumentException(onMissingVertex.toString());
    }
  }

  @Override
  public Void call() throws Exception {
    // IO failures become CANNOT_READ_SPARK_STREAM. Parse failures are reported with the partition
    // id, so the failing partition can be identified.
    try {
      loadEdges();
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_SPARK_STREAM"), e);
    } catch (GmParseException e) {
      throw LoaderUtils.createSparkParsingErrorException("CANNOT_PARSE_SPARK_EDGE_STREAM", partition, e);
    }
    return null;
  }

  private void loadEdges() throws Exception {
    // Cache of the last resolved source. Edges that arrive grouped by source then need one lookup
    // per group. It starts as null so the first edge always does a lookup.
    Object lastSrcVertexKey = null;
    int lastSrcIdx = -1;
    long count = 0;
    while (parser.hasMoreElements()) {
      LoaderEdge edge  = parser.getNextEdge();
      Object srcVertexKey = edge.getSourceVertex();
      Object destVertexKey = edge.getDestinationVertex();
      // The destination is resolved before the source. When it returns -1 the edge is dropped, and
      // the source is never looked up.
      int dstIdx = checkAndAddDestVertex(destVertexKey, edge);
      if (dstIdx == -1) {
        continue;
      }
      // The cache hit appends the index explicitly. In the other branch checkAndAddSrcVertex is
      // responsible for the srcs entry.
      if (srcVertexKey.equals(lastSrcVertexKey)) {
        srcs.add(lastSrcIdx);
      } else {
        int vertexIdx = checkAndAddSrcVertex(srcVertexKey, edge);
        if (vertexIdx == -1) {
          continue;
        }
        // The cache is updated only after a successful lookup, so an ignored source never becomes
        // the cached key.
        lastSrcIdx = vertexIdx;
        lastSrcVertexKey = srcVertexKey;
      }
      // After either branch lastSrcIdx is the index of this edge's source.
      addDeferredVertices(lastSrcIdx, dstIdx, srcVertexKey, destVertexKey);
      addEdgeKey(edge);
      addProperties(edge);
      onEntityLoaded();
      // The counter only advances while debug logging is on. It logs once per 100000 edges, e.g.
      // at 100000 and 200000.
      if (LOG.isDebugEnabled()) {
        count++;
        if (count % 100000 == 0) {
          LOG.debug("loaded {} edge", count);
        }
      }
    }
    // Called once, after the partition's parser is exhausted.
    onDone();
  }

  final protected void addEdgeKey(LoaderEdge edge) throws LoaderException {
    if (createEdgeIndexOrMapping) {
      int index = getEdgeKeyPropIdx();
      ePropHelpers[index].addValue(edge.getId());
    }
  }

  /**
   * A null value is replaced by the property's default after the missing key is reported. Every
   * helper therefore gets one value per edge, even when the edge lacks that property.
   */
  protected final void addProperties(LoaderEdge edge) throws LoaderException {
    for (int propId = 0; propId < numEdgeProps; propId++) {
      String propKey = edgePropertyConfigs.get(propId).getName();
      Object o = edge.getProperty(propId);

      if (o == null) {
        handleMissingEdgePropKey(edge.getId(), propKey);
        ePropHelpers[propId].addDefault();
      } else {
        ePropHelpers[propId].addValue(o);
      }
    }
    // The label goes into its own helper slot after the configured properties.
    if (loadEdgeLabel) {
      int edgeLabelIdx = getEdgeLabelPropIdx();
      ePropHelpers[edgeLabelIdx].addValue(edge.getLabel());
    }
  }
}
