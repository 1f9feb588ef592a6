package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.ErrorHandlingConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Reads the vertices or edges of a graph partition by partition, each partition into its own
 * split: a property helper per column, which the merger later copies into the graph's properties.
 */
public abstract class AbstractPartitionedElementGet<Task extends AbstractReaderTask> implements MemoryResource {
  /** Per split, a helper per property column. */
  protected PropReadHelper[][] propSplits;
  protected ErrorHandlingConfig errorHandlingConfigs;
  /** A string pool per property column, shared by the splits. */
  protected Map<Integer, IndexedStringPool> stringPools;
  protected final DataStructureFactory dataStructureFactory;
  protected long loadedElementCount;
  protected final Set<String> loggedMissedKeys = ConcurrentHashMap.newKeySet();

  protected AbstractPartitionedElementGet(GraphConfig config, DataStructureFactory dataStructureFactory)
      throws LoaderException {
    this.dataStructureFactory = dataStructureFactory;
  }

  protected void initStringPools() throws LoaderException {
    stringPools = new ConcurrentHashMap<>();
  }

  protected IndexedStringPool getLocalStringPool(int propIdx) {
    return stringPools.computeIfAbsent(propIdx, idx -> new IndexedStringPool());
  }

  public PropReadHelper[][] getPropSplits() {
    return propSplits;
  }

  /**
   * Releases the values buffered by the property helpers.
   */
  @Override
  public void close() {
    if (propSplits != null) {
      AutoCloseableHelper.closeAll(propSplits);
    }
  }

  protected abstract void initializeElementSplits();

  protected abstract int getNumProperties();

  protected abstract PropReadHelper[] createPropReadHelpers() throws LoaderException;

  protected abstract EntityType getEntityType();

  protected abstract List<GraphPropertyConfig> getPropertyConfigs();
}
