package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Keeps the vertex keys that edges name before their vertices exist as longs.
 */
public class LongAdditionalVertexKeyDataContext {

  public BigList[] createKeyListArray(int numPartitions) {
    return new BigLongSegmentList[numPartitions];
  }

  public BigList createKeyList(DataStructureFactory dataStructureFactory) {
    return new BigLongSegmentList(dataStructureFactory);
  }
}
