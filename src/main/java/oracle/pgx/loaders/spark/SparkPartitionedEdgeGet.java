/*
 * Ingests the edges of a Spark-loaded graph partition by partition. Each partition gets its own
 * stream, a TwoTablesSparkParser prepared for edges, and a SparkEdgeIterTask. That task writes
 * source and destination vertex ids into the partition's int lists and edge values through the
 * property read helpers. The helper array holds the configured edge properties followed by
 * optional label and key slots, whose indices are handed to each task. When vertex merging is
 * deferred, unmapped endpoints are left as placeholders and their keys recorded per partition, and
 * fixEdgeSplits replaces them once the vertex key mapping can resolve those keys.
 */
package oracle.pgx.loaders.spark;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.LongAdditionalVertexKeyDataContext;
import oracle.pgx.loaders.api.PartitionedEdgeGet;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.entity.LoaderEdge;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link SparkPartitionedElementGet} used to ingest edges to load a graph.
 */
public final class SparkPartitionedEdgeGet extends SparkPartitionedElementGet<LoaderEdge, SparkEdgeIterTask>
  implements PartitionedEdgeGet {

  protected static final Logger LOG = LoggerFactory.getLogger(SparkPartitionedEdgeGet.class);

  /**
   * Stores for each partition the edge source vertex IDs. Meaning that integer list at index 2
   * holds all edge source vertex ids of partition 2.
   */
  protected BigIntSegmentList[] srcVertexSplits;

  /**
   * Stores for each partition the edge target vertex IDs. Meaning that integer list at index 2
   * holds all edge target vertex ids of partition 2.
   */
  protected BigIntSegmentList[] dstVertexSplits;

  /**
   * Created only when deferVertexMerging is set and null otherwise, so fixEdgeSplits and
   * getAdditionalVertexKeyData are meaningful only in deferred mode.
   */
  protected AdditionalVertexKeyData additionalVertexKeyData = null;

  protected final VertexKeyMappingBuilder vertexKeyMappingBuilder;
  protected final boolean deferVertexMerging;

  private final boolean loadEdgeLabel;
  /**
   * Each offset is 1 when its extra slot exists and 0 otherwise; together they size the helper
   * array and place the label and key slots after the regular properties.
   */
  private final int edgeLabelPropertyOffset;

  private final int edgeKeyPropertyOffset;

  /**
   * Regular edge properties from the config, excluding the label and key slots.
   */
  private final int edgePropCount;

  SparkPartitionedEdgeGet(
          SparkLoader loader,
          int numPartitions,
          int numVertices,
          boolean loadEdgeLabel,
          boolean deferVertexMerging,
          VertexKeyMappingBuilder vertexKeyMappingBuilder)
  throws LoaderException
  {
    super(loader, numPartitions);
    this.loadEdgeLabel = loadEdgeLabel;
    this.deferVertexMerging = deferVertexMerging;
    this.vertexKeyMappingBuilder = vertexKeyMappingBuilder;

    // The key offset comes from the config's isLoadEdgeKeys, while the label offset comes from the
    // constructor flag.
    edgePropCount = graphConfig.numEdgeProperties();
    edgeLabelPropertyOffset = isEdgeLabelLoadingEnabled() ? 1 : 0;
    edgeKeyPropertyOffset = isCreateEdgeMapping() ? 1 : 0;
  }

  public BigIntSegmentList[] getSrcVertexSplits() {
    return srcVertexSplits;
  }

  public BigIntSegmentList[] getDstVertexSplits() {
    return dstVertexSplits;
  }

  @Override
  protected void initializeElementSplits() {
    // Arrays are sized once for all partitions here; the per-partition lists are created in
    // initializeElementSplit, which needs these arrays to exist.
    srcVertexSplits = new BigIntSegmentList[numPartitions];
    dstVertexSplits = new BigIntSegmentList[numPartitions];
    if (deferVertexMerging) {
      additionalVertexKeyData = new AdditionalVertexKeyData(numPartitions,
              new LongAdditionalVertexKeyDataContext());
    }
  }

  @Override
  protected void initializeElementSplit(int partition) {
    // we cannot prepare in advance the element count/size.
    srcVertexSplits[partition] = new BigIntSegmentList(dataStructureFactory);
    dstVertexSplits[partition] = new BigIntSegmentList(dataStructureFactory);
    if (deferVertexMerging) {
      additionalVertexKeyData.initializeForPartition(partition, dataStructureFactory);
    }
  }

  @Override
  public int getNumProperties() {
    return edgePropCount;
  }

  @Override
  protected PropReadHelper[] createPropReadHelpers() throws LoaderException  {
    // Example: 3 edge properties with labels and keys enabled give 5 helpers, regular ones at 0-2,
    // label at 3 and key at 4.
    int actualPropCount = edgePropCount + edgeLabelPropertyOffset + edgeKeyPropertyOffset;
    PropReadHelper[] edgePropHelpers = new PropReadHelper[actualPropCount];

    PartitionedGetUtils.fillPropReadHelpers(
        edgePropHelpers,
        errorHandlingConfigs,
        stringPools,
        false,
        graphConfig,
        dataStructureFactory);

    if (isEdgeLabelLoadingEnabled()) {
      // load edge labels
      int idx = getEdgeLabelPropIdx();
      IndexedStringPool stringPool = getLocalStringPool(idx);
      // The label slot reads strings with an empty-string default through a string pool local to
      // that slot.
      PartitionedGetUtils.setupExtraPropReader(
          edgePropHelpers,
          idx,
          PropertyType.STRING,
          "Edge Label",
          "",
          graphConfig.getErrorHandling(),
          graphConfig.getFormat(),
          graphConfig.getVertexIdType(),
          graphConfig.createDateFormat(),
          stringPool,
          dataStructureFactory);
    }

    if (isCreateEdgeMapping()) {
      // we will store edge keys as additional properties
      int idx = getEdgeKeyPropIdx();
      // The key slot reads longs with Long.MAX_VALUE as default and takes no string pool.
      PartitionedGetUtils.setupExtraPropReader(
          edgePropHelpers,
          idx,
          PropertyType.LONG,
          "Edge Keys",
          Long.MAX_VALUE,
          graphConfig.getErrorHandling(),
          graphConfig.getFormat(),
          graphConfig.getVertexIdType(),
          graphConfig.createDateFormat(),
          null,
          dataStructureFactory);
    }
    return edgePropHelpers;
  }

  @Override
  protected SparkParser getParserFromStream(SparkTableRangeInputStream stream) throws LoaderException {
    // prepareEdgeLoading runs before the parser is handed out, so tasks receive a parser already
    // set up for edges.
    SparkParser parser = new TwoTablesSparkParser(graphConfig, stream);
    parser.prepareEdgeLoading();
    return parser;
  }

  @Override
  protected SparkTableRangeInputStream getDataStreamForPartition(int partition) throws IOException {
    return getSparkLoader().getEdgeInputStream(partition);
  }

  @Override
  protected SparkEdgeIterTask getElementIterTask(
          TaskContext origin,
          List<GraphBuilderListener> listeners,
          AtomicLong elementCount,
          SparkParser parser,
          PropReadHelper[] ePropHelpers,
          int partition) {
    // The task receives only this partition's lists, so tasks of different partitions write to
    // separate output lists.
    BigIntSegmentList srcVertexSplit = srcVertexSplits[partition];
    BigIntSegmentList dstVertexSplit = dstVertexSplits[partition];

    SparkEdgeIterTask iterTask =
        new SparkEdgeIterTask(
            origin,
            listeners,
            elementCount,
            vertexKeyMappingBuilder,
            srcVertexSplit,
            dstVertexSplit,
            ePropHelpers,
            parser,
            getSparkLoader(),
            isEdgeLabelLoadingEnabled(),
            partition,
            loggedMissedKeys);
    // These setters must mirror the helper layout from createPropReadHelpers, so the task finds
    // label and key values at the same indices.
    if (deferVertexMerging) {
      iterTask.setMissingVerticesAdder(additionalVertexKeyData.getMissingKeysAdderForPartition(partition));
    }
    if (isEdgeLabelLoadingEnabled()) {
      iterTask.setEdgeLabelPropIdx(getEdgeLabelPropIdx());
    }
    if (isCreateEdgeMapping()) {
      iterTask.setEdgeKeyPropIdx(getEdgeKeyPropIdx());
    }
    return iterTask;
  }

  @Override
  public void close() {
    // Split lists are closed first, then the deferred key data together with the base class
    // resources.
    AutoCloseableHelper.closeAll(srcVertexSplits, dstVertexSplits);
    AutoCloseableHelper.closeAll(additionalVertexKeyData, super::close);
  }

  @Override
  protected EntityType getEntityType() {
    return EntityType.EDGE;
  }

  @Override
  protected List<GraphPropertyConfig> getPropertyConfigs() {
    return graphConfig.getEdgeProps();
  }

  @Override
  public void fixEdgeSplits(
          TaskContext origin,
          List<GraphBuilderListener> listeners)
  throws InterruptedException
  {
    // The cast to long lists relies on the LongAdditionalVertexKeyDataContext chosen in
    // initializeElementSplits.
    final BigByteSegmentList[] additionalVertexKeysMasks = additionalVertexKeyData.getAdditionalVertexKeysMask();
    final BigLongSegmentList[] additionalVertexKeys =
        (BigLongSegmentList[]) additionalVertexKeyData.getAdditionalVertexKeys();

    // Partitions are fixed one after another, with a cancellation check before each; within a
    // partition the mask index runs in step with the split lists, one entry per edge.
    for (int partition = 0; partition < numPartitions; partition++) {
      AbstractLoader.checkCancelled(origin);
      final BigLongSegmentList additionalVertexKey = additionalVertexKeys[partition];
      // The key iterator is consumed in edge order, one key per unresolved endpoint, so it must be
      // exhausted when the mask ends, as the assertion after the loop checks.
      LongIterator iterator = additionalVertexKey.iterator();
      final BigByteSegmentList additionalVertexKeysMask = additionalVertexKeysMasks[partition];
      final BigIntSegmentList srcSplit = srcVertexSplits[partition];
      final BigIntSegmentList dstSplit = dstVertexSplits[partition];

      for (int maskIndex = 0; maskIndex < additionalVertexKeysMask.size(); maskIndex++) {
        if (LOG.isTraceEnabled() && additionalVertexKeysMask.get(maskIndex) != 0) {
          LOG.trace("Fixing edge {} -> {}", srcSplit.get(maskIndex), dstSplit.get(maskIndex));
        }
        updateVertexValues(iterator, additionalVertexKeysMask, srcSplit, dstSplit, maskIndex);
        if (LOG.isTraceEnabled() && additionalVertexKeysMask.get(maskIndex) != 0) {
          LOG.trace("Fixed edge {} -> {}", srcSplit.get(maskIndex), dstSplit.get(maskIndex));
        }
      }

      assert !iterator.hasNext();
    }
  }

  public AdditionalVertexKeyData getAdditionalVertexKeyData() {
    return additionalVertexKeyData;
  }

  /**
   * Mask value 0 means both endpoints are resolved, 1 only the source is pending, 2 only the
   * destination and 3 both, with the source key consumed before the destination key. Example:
   * masks [0, 1, 3] with keys [k1, k2, k3] set edge 1's source from k1, then edge 2's source from
   * k2 and destination from k3.
   */
  private void updateVertexValues(
          Iterator<Long> vertexKeyIterator,
          BigByteSegmentList additionalVertexKeysMask,
          BigIntSegmentList srcSplit,
          BigIntSegmentList dstSplit,
          int maskIndex)
  {
    // -2 marks an endpoint whose vertex id is still to be resolved
    switch (additionalVertexKeysMask.get(maskIndex)) {
      case 0:
        assert srcSplit.get(maskIndex) != -2 && dstSplit.get(maskIndex) != -2;
        break;
      case 1:
        assert srcSplit.get(maskIndex) == -2 && dstSplit.get(maskIndex) != -2;
        srcSplit.set(maskIndex, vertexKeyMappingBuilder.keyToIntId(vertexKeyIterator.next()));
        break;
      case 2:
        assert srcSplit.get(maskIndex) != -2 && dstSplit.get(maskIndex) == -2;
        dstSplit.set(maskIndex, vertexKeyMappingBuilder.keyToIntId(vertexKeyIterator.next()));
        break;
      case 3:
        assert srcSplit.get(maskIndex) == -2 && dstSplit.get(maskIndex) == -2;
        srcSplit.set(maskIndex, vertexKeyMappingBuilder.keyToIntId(vertexKeyIterator.next()));
        dstSplit.set(maskIndex, vertexKeyMappingBuilder.keyToIntId(vertexKeyIterator.next()));
        break;
      default:
        // Any other mask value is rejected, with the value as the message.
        throw new IllegalArgumentException(String.valueOf(additionalVertexKeysMask.get(maskIndex)));
    }
  }

  /**
   * Get the index of the edge key property.
   *
   * @return the index
   */
  public int getEdgeKeyPropIdx() {
    assert isCreateEdgeMapping();
    // The key slot follows the label slot when both exist: with 3 properties it is 4 with labels
    // enabled and 3 without.
    return edgePropCount - 1 + edgeLabelPropertyOffset + edgeKeyPropertyOffset;
  }

  /**
   * Get the index of the edge label property.
   *
   * @return the index
   */
  public int getEdgeLabelPropIdx() {
    assert isEdgeLabelLoadingEnabled();
    // The label slot sits right after the regular properties, so its index equals edgePropCount.
    return edgePropCount - 1 + edgeLabelPropertyOffset;
  }

  public boolean isEdgeLabelLoadingEnabled() {
    return loadEdgeLabel;
  }

  public boolean isCreateEdgeMapping() {
    return graphConfig.isLoadEdgeKeys();
  }
}
