package oracle.pgx.loaders.api;

import java.util.Iterator;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigObjectSegmentList;

/**
 * Lists of vertex keys, of the list type that fits the key type.
 */
public final class KeyHolderUtils {

  private KeyHolderUtils() {
  }

  public static BigList createKeyHolder(IdType keyType, DataStructureFactory dataStructureFactory) {
    switch (keyType) {
      case INTEGER:
        return new BigIntSegmentList(dataStructureFactory);
      case LONG:
        return new BigLongSegmentList(dataStructureFactory);
      default:
        return new BigObjectSegmentList<String>(dataStructureFactory);
    }
  }

  /**
   * An array of empty slots for key holders of any key type.
   */
  public static BigList[] createKeyHolderArray(IdType keyType, int size) {
    return new BigList[size];
  }

  public static void addKey(BigList keyHolder, Object key) {
    keyHolder.addElement(key);
  }

  @SuppressWarnings("rawtypes")
  public static Iterator getKeyHolderIterator(IdType keyType, BigList keyHolder) {
    return keyHolder.iterator();
  }
}
