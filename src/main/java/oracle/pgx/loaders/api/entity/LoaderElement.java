package oracle.pgx.loaders.api.entity;

import java.util.Arrays;

/**
 * A vertex, edge or row as it is read, with a slot for each property. Parsers reuse one element
 * for every record.
 */
public abstract class LoaderElement {
  private final Object[] properties;

  protected LoaderElement(int numProperties) {
    properties = new Object[numProperties];
  }

  public void setProperty(int propId, Object value) {
    properties[propId] = value;
  }

  public Object getProperty(int propId) {
    return properties[propId];
  }

  public void clear() {
    Arrays.fill(properties, null);
  }
}
