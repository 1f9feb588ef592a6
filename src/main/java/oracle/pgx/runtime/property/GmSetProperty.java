package oracle.pgx.runtime.property;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;

/**
 * A property whose values are sets, such as the labels of each vertex.
 */
public class GmSetProperty<T> extends GmProperty<Set<T>> {
  public GmSetProperty(int size) {
    super(PropertyType.RO_STRING_SET, size);
  }

  /**
   * Makes every set read-only.
   */
  public void freeze() {
    for (long i = 0; i < size(); i++) {
      SET(i, Collections.unmodifiableSet(GET(i)));
    }
  }
}
