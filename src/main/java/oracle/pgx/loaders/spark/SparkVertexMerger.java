/*
 * Merges vertex keys and properties that were loaded into separate partitions into single
 * graph-wide properties. The constructor registers every partition's keys with
 * vertexKeyMappingBuilder, which assigns the merged ids. addDeferredVertices appends keys found
 * only during edge merging into the extra split at index numPartitions, with default property
 * values. mergeVertices then allocates properties sized by getTotalVertexCount and copies each
 * split's values to the id of its key. Deferred vertices must be added before mergeVertices, or
 * the allocated properties will not cover them.
 */
package oracle.pgx.loaders.spark;

import java.util.Iterator;
import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.VertexMerger;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkVertexMerger extends VertexMerger {
  private static final Logger LOG = LoggerFactory.getLogger(SparkVertexMerger.class);

  /**
   * Holds one key list per partition plus one trailing slot for deferred vertices; vPropSplits has
   * the same layout, index for index.
   */
  protected final BigList[] vertexKeySplits;
  protected final SparkPartitionedVertexGet partitionedVertexGet;
  protected final PropReadHelper[][] vPropSplits;

  protected final int numPartitions;
  protected final int numProperties;

  protected GmSetProperty<String> vertexLabels;

  public SparkVertexMerger(
      SparkPartitionedVertexGet partitionedVertexGet,
      DataStructureFactory dataStructureFactory,
      AbstractSparkGraphConfig graphConfig) {

    super(dataStructureFactory, graphConfig);

    this.partitionedVertexGet = partitionedVertexGet;
    this.numPartitions = partitionedVertexGet.getNumPartitions();
    this.numProperties = partitionedVertexGet.getNumProperties();
    this.vPropSplits = partitionedVertexGet.getPropSplits();
    this.vertexKeySplits = partitionedVertexGet.getVertexKeySplits();

    fillVertexKeyMapping();
  }

  public int getTotalVertexCount() {
    return vertexKeyMappingBuilder.getKeyCount();
  }

  /**
   * vertexLabels is assigned only in initializeProperties, so this throws until mergeVertices has
   * run with labels enabled.
   */
  public GmSetProperty<String> getVertexLabels() {
    if (!config.isVertexLabelsLoadingEnabled() || vertexLabels == null) {
      throw new IllegalStateException("vertex labels not created");
    }
    return vertexLabels;
  }

  public void closeTemporaryData() {
    partitionedVertexGet.close();
  }

  /**
   * Keys are registered partition by partition in iteration order; for example, partitions holding
   * keys a, b and c are registered as a, b, c.
   */
  public void fillVertexKeyMapping() {
    for (int partition = 0; partition < numPartitions; partition++) {
      final BigList keys = vertexKeySplits[partition];
      Iterator vertexKeyIterator = KeyHolderUtils.getKeyHolderIterator(config.getVertexIdType(), keys);
      while (vertexKeyIterator.hasNext()) {
        Object key = vertexKeyIterator.next();
        vertexKeyMappingBuilder.addNodeKey(key);
      }
    }
  }

  public void addDeferredVertices(
      @SuppressWarnings("TypeMayBeWeakened") AdditionalVertexKeyData additionalVertexKeyData) throws LoaderException {
    // The extra property split at index numPartitions must exist to receive the deferred vertices.
    assert vPropSplits.length == numPartitions + 1 : vPropSplits.length;

    long startTime = System.nanoTime();
    PropReadHelper[] vPropSplit = vPropSplits[numPartitions];

    // Process the kept vertices during the edge merging
    BigList collectedVertexKeys = KeyHolderUtils.createKeyHolder(config.getVertexIdType(), dataStructureFactory);
    for (BigList additionalVertexKeys : additionalVertexKeyData.getAdditionalVertexKeys()) {
      Iterator iterator = KeyHolderUtils.getKeyHolderIterator(config.getVertexIdType(), additionalVertexKeys);
      while (iterator.hasNext()) {
        final Object deferredVertexKey = iterator.next();
        // A result of -1 means the key is not yet mapped. Since the key is registered right away,
        // a key that appears several times is added only once.
        if (vertexKeyMappingBuilder.keyToIntId(deferredVertexKey) == -1) {
          KeyHolderUtils.addKey(collectedVertexKeys, deferredVertexKey);
          vertexKeyMappingBuilder.addNodeKey(deferredVertexKey);
          for (int i = 0; i < vPropSplit.length; i++) {
            // One default value is appended to every helper of the extra split for each new key,
            // so its property values stay aligned with collectedVertexKeys.
            vPropSplit[i].addDefault();
          }
        }
      }
    }

    LOG.debug("Updated number of vertices: {}", getTotalVertexCount());

    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.VERTEX, "DEFERRED ADD");
    // Stores the collected keys into the trailing slot, so mergeProperties visits them after all
    // partitions.
    vertexKeySplits[numPartitions] = collectedVertexKeys;
  }

  public void mergeVertices(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps)
      throws InterruptedException, LoaderException {

    long startTime = System.nanoTime();
    AbstractLoader.checkCancelled(origin);
    // Cancellation is checked before and after allocation so a cancelled load stops before the
    // copy loop starts.
    initializeProperties(vertexProps);
    AbstractLoader.checkCancelled(origin);

    mergeProperties(origin);

    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.VERTEX, "MERGE");
  }

  /**
   * Allocates each configured property at full vertex count and calls prepareCopy on that
   * property's helper in every split, which copyNextElement requires. Labels get a separate
   * RO_STRING_SET property at the label index.
   */
  private void initializeProperties(PropertyMap vertexProps) throws LoaderException {
    List<GraphPropertyConfig> vertexPropConfigs = config.getVertexProps();
    for (int vertexPropIdx = 0; vertexPropIdx < numProperties; vertexPropIdx++) {
      GraphPropertyConfig propConfig = vertexPropConfigs.get(vertexPropIdx);
      GmProperty<?> vProp = allocateProperty(vertexPropConfigs, vertexPropIdx);
      // prepare property for copy
      for (PropReadHelper[] propSplit : vPropSplits) {
        propSplit[vertexPropIdx].prepareCopy(vProp);
        LOG.debug("prepare copy for {} {}.", vertexPropIdx, propSplit[vertexPropIdx].getClass().getSimpleName());
      }
      vertexProps.put(propConfig.getName(), vProp);
    }
    if (partitionedVertexGet.isVertexLabelsLoadingEnabled()) {
      int vertexPropIdx = partitionedVertexGet.getVertexLabelsPropIdx();
      vertexLabels = (GmSetProperty<String>) LoaderUtils
          .allocatePropertyForSize(dataStructureFactory, PropertyType.RO_STRING_SET, 0, getTotalVertexCount(),
              vPropSplits, vertexPropIdx);

      // prepare property for copy
      for (PropReadHelper[] propSplit : vPropSplits) {
        propSplit[vertexPropIdx].prepareCopy(vertexLabels);
      }
    }
  }

  /**
   * Relies on addNodeKey returning the id of a key that is already registered, and on each helper
   * holding its values in the same order as the keys. For example, if split 1 holds keys c and d,
   * the first value of each of its helpers goes to the id of c and the second to the id of d.
   */
  private void mergeProperties(TaskContext origin) throws InterruptedException {
    // With deferred merging the last split holds the vertices created for unknown keys.
    for (int partition = 0; partition < vertexKeySplits.length; partition++) {
      // copy element per element to merged result
      AbstractLoader.checkCancelled(origin);
      BigList keys = vertexKeySplits[partition];
      PropReadHelper[] propSplits = vPropSplits[partition];
      final Iterator vertexKeyIterator = KeyHolderUtils.getKeyHolderIterator(config.getVertexIdType(), keys);
      while (vertexKeyIterator.hasNext()) {
        final Object key = vertexKeyIterator.next();
        final int newIdx = vertexKeyMappingBuilder.addNodeKey(key);
        for (int propId = 0; propId < numProperties; propId++) {
          propSplits[propId].copyNextElement(newIdx);
        }
        if (partitionedVertexGet.isVertexLabelsLoadingEnabled()) {
          int vertexPropIdx = partitionedVertexGet.getVertexLabelsPropIdx();
          propSplits[vertexPropIdx].copyNextElement(newIdx);
        }
      }
    }
    if (partitionedVertexGet.isVertexLabelsLoadingEnabled()) {
      // Freezing happens only after every split has been copied, since no label set may be written
      // afterwards.
      vertexLabels.freeze();
    }
  }

  /**
   * The size is taken from getTotalVertexCount at call time, so it includes deferred vertices only
   * if they were added before.
   */
  private GmProperty<?> allocateProperty(List<GraphPropertyConfig> vertexPropConfigs, int vertexPropIdx)
      throws LoaderException {
    GraphPropertyConfig graphPropertyConfig = vertexPropConfigs.get(vertexPropIdx);
    final String name = graphPropertyConfig.getName();
    final PropertyType type = graphPropertyConfig.getType();
    final int dimension = graphPropertyConfig.getDimension();
    LOG.debug("allocate array for vertex property {}", name);
    return LoaderUtils
        .allocatePropertyForSize(dataStructureFactory, type, dimension, getTotalVertexCount(), vPropSplits, vertexPropIdx);
  }
}
