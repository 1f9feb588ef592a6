package oracle.pgx.runtime.util.collections.lists;

import java.util.Iterator;

import oracle.pgx.common.util.MemoryResource;

/**
 * A growable list of any length. Closing it releases its elements.
 */
public abstract class BigList implements MemoryResource {

  public abstract long size();

  /**
   * The elements, boxed, in insertion order.
   */
  public abstract Iterator<?> iterator();

  /**
   * Appends a boxed value of the list's element type.
   */
  public abstract void addElement(Object value);
}
