/*
 * Growable list of object references behind the BigList interface, read by long index;
 * PropReadHelper buffers one column's values here before copying them into a property.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.util.Iterator;

import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BigObjectSegmentList<T> extends BigList {
  private final ObjectBigArrayBigList<T> list;

  public BigObjectSegmentList(DataStructureFactory factory) {
    list = factory.newObjectList();
  }

  public T get(long index) {
    return list.get(index);
  }

  @Override
  public long size() {
    return list.size64();
  }

  @Override
  public Iterator<T> iterator() {
    return list.iterator();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void addElement(Object value) {
    // The cast to T is erased, so a value of the wrong type is stored and fails only where it is
    // later read as T.
    list.add((T) value);
  }

  @Override
  public void close() {
    list.clear();
    list.trim();
  }
}
