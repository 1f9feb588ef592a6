/*
 * Growable byte list backed by a fastutil big-array list from the factory; reads take an int index
 * while size reports a long count.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteBigArrayBigList;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BigByteSegmentList implements MemoryResource {
  private final ByteBigArrayBigList list;

  public BigByteSegmentList(DataStructureFactory factory) {
    list = factory.newByteList();
  }

  public void add(byte value) {
    list.add(value);
  }

  public byte get(int index) {
    return list.getByte(index);
  }

  public long size() {
    return list.size64();
  }

  @Override
  public void close() {
    // Clearing and then trimming releases the backing arrays, not just the elements.
    list.clear();
    list.trim();
  }
}
