package oracle.pgx.loaders.api;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;

/**
 * The vertex keys that the edges of each partition name but no vertex has yet. Per edge, a mask
 * byte tells which endpoints are missing (0 none, 1 source, 2 destination, 3 both), and the
 * missing keys follow in edge order, source first.
 */
public class AdditionalVertexKeyData implements MemoryResource {
  private final LongAdditionalVertexKeyDataContext context;
  private final BigByteSegmentList[] masks;
  private final BigList[] keys;

  public AdditionalVertexKeyData(int numPartitions, LongAdditionalVertexKeyDataContext context) {
    this.context = context;
    this.masks = new BigByteSegmentList[numPartitions];
    this.keys = context.createKeyListArray(numPartitions);
  }

  public void initializeForPartition(int partition, DataStructureFactory dataStructureFactory) {
    masks[partition] = new BigByteSegmentList(dataStructureFactory);
    keys[partition] = context.createKeyList(dataStructureFactory);
  }

  public Adder getMissingKeysAdderForPartition(int partition) {
    return new Adder(masks[partition], keys[partition]);
  }

  public BigByteSegmentList[] getAdditionalVertexKeysMask() {
    return masks;
  }

  public BigList[] getAdditionalVertexKeys() {
    return keys;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(masks, keys);
  }

  /**
   * Records the missing endpoints of the edges of one partition.
   */
  public static final class Adder {
    private final BigByteSegmentList mask;
    private final BigList keys;

    private Adder(BigByteSegmentList mask, BigList keys) {
      this.mask = mask;
      this.keys = keys;
    }

    public void addEdge(boolean sourceMissing, boolean destinationMissing, Object sourceKey, Object destinationKey) {
      mask.add((byte) ((sourceMissing ? 1 : 0) | (destinationMissing ? 2 : 0)));
      if (sourceMissing) {
        keys.addElement(sourceKey);
      }
      if (destinationMissing) {
        keys.addElement(destinationKey);
      }
    }
  }
}
