/*
 * Vertex version of the partitioned reader. Each partition gets a key holder in vertexKeySplits, a
 * TwoTablesSparkParser prepared for vertex loading, and a SparkVertexIterTask. When
 * deferVertexMerging is set, both the property splits and the key-holder array get one slot more
 * than there are streams; getElements still creates tasks only for the stream partitions. When
 * loadLabels is true, every property helper array gets one extra slot after the declared vertex
 * properties. That slot reads vertex labels as a read-only string set, and its index is passed to
 * each task.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.Node;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigList;

/**
 * This class reads all {@link LoaderVertex}'s from a {@link oracle.pgx.loaders.spark.SparkTableRangeInputStream}
 * in parallel into memory.
 */
public final class SparkPartitionedVertexGet extends SparkPartitionedElementGet<LoaderVertex, SparkVertexIterTask> {

  /**
   * Holds numSplits key holders; the slot for each stream partition is replaced by a fresh holder
   * just before its task is built. Callers read the array through getVertexKeySplits.
   */
  protected BigList[] vertexKeySplits;

  private final int numSplits;
  private final int vertexPropCount;
  private final boolean loadLabels;

  /**
   * Constructor of {@link SparkPartitionedVertexGet}.
   *
   * @param loader
   *          the {@link SparkLoader} that is the parents of this object
   * @param numStreams
   *          partitioning level
   * @param loadLabels
   *          whether vertex labels (multiset) will be loaded
   * @param deferVertexMerging
   *          whether one extra split is reserved for deferred vertex merging
   * @throws LoaderException
   *           if the vertex reader cannot be set up
   */
  SparkPartitionedVertexGet(SparkLoader loader, int numStreams, boolean loadLabels, boolean deferVertexMerging)
      throws LoaderException {
    super(loader, numStreams);
    // For example, 4 streams with deferred merging give 5 splits; without deferred merging they
    // give 4.
    numSplits = deferVertexMerging ? numStreams + 1 : numStreams;
    vertexPropCount = graphConfig.numNodeProperties();
    this.loadLabels = loadLabels;
  }

  @Override
  protected PropReadHelper[][] createPropSplits() {
    // Sized by numSplits rather than numPartitions, so with deferred merging initializeSplits also
    // fills helpers for the extra row.
    return new PropReadHelper[numSplits][];
  }

  @Override
  public void close() {
    // super.close() is wrapped as a MemoryResource so that it is released by the same closeAll
    // call as the key holders.
    AutoCloseableHelper.closeAll(vertexKeySplits, new MemoryResource[] {() -> {
      super.close();
    }});
  }

  @Override
  protected void initializeElementSplits() {
    IdType keyType = graphConfig.getVertexIdType();
    // Creates the array with one entry per split, including the extra one used for deferred
    // merging.
    vertexKeySplits = KeyHolderUtils.createKeyHolderArray(keyType, numSplits);
  }

  @Override
  protected void initializeElementSplit(int partition) {
    IdType keyType = graphConfig.getVertexIdType();
    // Builds a new key holder from dataStructureFactory for this partition, replacing the entry
    // made in initializeElementSplits.
    vertexKeySplits[partition] = KeyHolderUtils.createKeyHolder(keyType, dataStructureFactory);
  }

  @Override
  protected int getNumProperties() {
    return vertexPropCount;
  }

  @Override
  protected PropReadHelper[] createPropReadHelpers() throws LoaderException {
    // Labels take one slot after the regular properties. For example, 3 vertex properties plus
    // labels give 4 helpers: indices 0 to 2 hold the properties and index 3 holds the labels.
    int vertexLabelsPropertyOffset = isVertexLabelsLoadingEnabled() ? 1 : 0;
    int actualPropCount = getNumProperties() + vertexLabelsPropertyOffset;
    PropReadHelper[] vertexPropHelpers = new PropReadHelper[actualPropCount];

    PartitionedGetUtils.fillPropReadHelpers(vertexPropHelpers, errorHandlingConfigs, stringPools, true,
        graphConfig, dataStructureFactory);

    if (isVertexLabelsLoadingEnabled()) {
      final int idx = getVertexLabelsPropIdx();
      IndexedStringPool stringPool = getLocalStringPool(idx);
      // Fills the labels slot with a read-only string-set reader that uses the string pool for
      // that index, with Node.NO_VERTEX_LABELS as its default.
      PartitionedGetUtils.setupExtraPropReader(vertexPropHelpers, idx, PropertyType.RO_STRING_SET,
          "Vertex Labels", Node.NO_VERTEX_LABELS, graphConfig.getErrorHandling(), graphConfig.getFormat(),
          graphConfig.getVertexIdType(), graphConfig.createDateFormat(), stringPool, dataStructureFactory
      );
    }

    return vertexPropHelpers;
  }

  @Override
  protected EntityType getEntityType() {
    return EntityType.VERTEX;
  }

  protected List<GraphPropertyConfig> getPropertyConfigs() {
    return graphConfig.getVertexProps();
  }

  @Override
  protected SparkParser getParserFromStream(SparkTableRangeInputStream stream) throws LoaderException {
    // A new parser is built and prepared for vertex loading for each partition's stream.
    SparkParser parser = new TwoTablesSparkParser(graphConfig, stream);
    parser.prepareVertexLoading();
    return parser;
  }

  @Override
  protected SparkTableRangeInputStream getDataStreamForPartition(int partition) throws IOException {
    return getSparkLoader().getVertexInputStream(partition);
  }

  @Override
  protected SparkVertexIterTask getElementIterTask(TaskContext origin, List<GraphBuilderListener> listeners,
      AtomicLong elementCount, SparkParser parser, PropReadHelper[] propSplit, int partition) {
    // Each task gets its own partition's key holder and property split, while loggedMissedKeys is
    // passed to every task.
    SparkVertexIterTask task = new SparkVertexIterTask(
        origin, listeners, elementCount, vertexKeySplits[partition], propSplit, parser,
        getSparkLoader(), partition, loggedMissedKeys
    );
    if (isVertexLabelsLoadingEnabled()) {
      task.setVertexLabelsPropIdx(getVertexLabelsPropIdx());
    }
    return task;
  }

  public int getVertexLabelsPropIdx() {
    assert isVertexLabelsLoadingEnabled();
    // With labels enabled this works out to getNumProperties(), the last helper slot (3 in the
    // example with 3 properties). The assert runs only when assertions are on; with them off and
    // labels disabled, the method returns getNumProperties() - 1.
    return getNumProperties() - 1 + (isVertexLabelsLoadingEnabled() ? 1 : 0);
  }


  public boolean isVertexLabelsLoadingEnabled() {
    return loadLabels;
  }

  public BigList[] getVertexKeySplits() {
    return vertexKeySplits;
  }
}
