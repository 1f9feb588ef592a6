/*
 * Growable int list behind the BigList interface, backed by a fastutil big-array list from the
 * factory; beyond appending, it allows in-place set by index and removal of the last element.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BigIntSegmentList extends BigList {
  private final IntBigArrayBigList list;

  public BigIntSegmentList(DataStructureFactory factory) {
    list = factory.newIntList();
  }

  public void add(int value) {
    list.add(value);
  }

  public int get(int index) {
    return list.getInt(index);
  }

  public void set(int index, int value) {
    list.set(index, value);
  }

  public void removeLast() {
    list.removeInt(list.size64() - 1);
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public IntIterator iterator() {
    return list.iterator();
  }

  /**
   * Unboxes the value: a non-Integer throws ClassCastException, and null throws
   * NullPointerException.
   */
  @Override
  public void addElement(Object value) {
    add((Integer) value);
  }

  @Override
  public void close() {
    list.clear();
    list.trim();
  }
}
