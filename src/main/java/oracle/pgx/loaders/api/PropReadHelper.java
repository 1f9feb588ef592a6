package oracle.pgx.loaders.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigObjectSegmentList;

/**
 * Buffers the values of one property column of one split, in the order they are read, and then
 * copies them one by one into the merged property.
 */
public class PropReadHelper implements MemoryResource {
  private final PropertyType type;
  private final Object defaultValue;
  /** Pools the strings of the column; null keeps them as they are. */
  private final IndexedStringPool stringPool;
  private final BigObjectSegmentList<Object> values;
  private GmProperty<Object> target;
  private long nextElement;

  public PropReadHelper(PropertyType type, Object defaultValue, IndexedStringPool stringPool,
      DataStructureFactory dataStructureFactory) {
    this.type = type;
    this.defaultValue = defaultValue;
    this.stringPool = stringPool;
    this.values = new BigObjectSegmentList<>(dataStructureFactory);
  }

  /**
   * Appends a value. A set is copied, since readers reuse theirs for the next element.
   */
  public void addValue(Object value) {
    if (type == PropertyType.RO_STRING_SET) {
      Set<Object> copy = new LinkedHashSet<>();
      for (Object element : (Collection<?>) value) {
        copy.add(pooled(element));
      }
      value = copy;
    }
    values.addElement(pooled(value));
  }

  private Object pooled(Object value) {
    return stringPool != null && value instanceof String ? stringPool.intern((String) value) : value;
  }

  public void addDefault() {
    values.addElement(defaultValue);
  }

  /**
   * Starts copying into the given property, from the first buffered value.
   */
  @SuppressWarnings("unchecked")
  public void prepareCopy(GmProperty<?> target) {
    this.target = (GmProperty<Object>) target;
    nextElement = 0;
  }

  public void copyNextElement(int targetIdx) {
    target.SET(targetIdx, values.get(nextElement++));
  }

  @Override
  public void close() {
    values.close();
  }
}
