/*
 * Property of String values per index, each starting at STRING's default.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public class GmStringProperty extends GmProperty<String> {
  public GmStringProperty(int size) {
    super(PropertyType.STRING, size);
  }
}
