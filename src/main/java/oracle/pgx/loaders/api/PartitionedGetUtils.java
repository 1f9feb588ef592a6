package oracle.pgx.loaders.api;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ErrorHandlingConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Sets up the property helpers of the splits that a partitioned reader fills.
 */
public final class PartitionedGetUtils {

  private PartitionedGetUtils() {
  }

  /**
   * The error handling of the properties: every property follows the graph's.
   */
  public static ErrorHandlingConfig createErrorHandlingConfigs(ErrorHandlingConfig errorHandling,
      TwoTablesDatastore format, int numProperties) {
    return errorHandling;
  }

  /**
   * Creates a helper for each configured vertex or edge property, at the property's index. String
   * properties share a pool per index.
   */
  public static void fillPropReadHelpers(PropReadHelper[] helpers, ErrorHandlingConfig errorHandlingConfigs,
      Map<Integer, IndexedStringPool> stringPools, boolean isVertex, GraphConfig config,
      DataStructureFactory dataStructureFactory) {
    List<GraphPropertyConfig> props = isVertex ? config.getVertexProps() : config.getEdgeProps();
    for (int i = 0; i < props.size(); i++) {
      PropertyType type = props.get(i).getType();
      IndexedStringPool pool = type == PropertyType.STRING
          ? stringPools.computeIfAbsent(i, idx -> new IndexedStringPool()) : null;
      helpers[i] = new PropReadHelper(type, type.getDefaultValue(), pool, dataStructureFactory);
    }
  }

  /**
   * Creates the helper of a column that is not a configured property, such as labels or keys.
   */
  public static void setupExtraPropReader(PropReadHelper[] helpers, int idx, PropertyType type, String name,
      Object defaultValue, ErrorHandlingConfig errorHandling, TwoTablesDatastore format, IdType keyType,
      DateFormat dateFormat, IndexedStringPool stringPool, DataStructureFactory dataStructureFactory) {
    helpers[idx] = new PropReadHelper(type, defaultValue, stringPool, dataStructureFactory);
  }
}
