/*
 * Growable long list behind the BigList interface, backed by a fastutil big-array list from the
 * factory; LongAdditionalVertexKeyDataContext builds its key lists from this type.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BigLongSegmentList extends BigList {
  private final LongBigArrayBigList list;

  public BigLongSegmentList(DataStructureFactory factory) {
    list = factory.newLongList();
  }

  public void add(long value) {
    list.add(value);
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public LongIterator iterator() {
    return list.iterator();
  }

  @Override
  public void addElement(Object value) {
    // Casts to Long and then unboxes, so an Integer value throws ClassCastException instead of
    // widening.
    add((Long) value);
  }

  @Override
  public void close() {
    list.clear();
    list.trim();
  }
}
