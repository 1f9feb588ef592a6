/*
 * Holds one edge as a parser reads it: a long key, source and destination vertex keys of any type,
 * a label, and the property slots inherited from LoaderElement; clear resets all of these, so one
 * instance can serve every record.
 */
package oracle.pgx.loaders.api.entity;

public class LoaderEdge extends LoaderElement {
  private long key;
  private Object source;
  private Object destination;
  private String label;

  public LoaderEdge(int numProperties) {
    super(numProperties);
  }

  @Override
  public void clear() {
    super.clear();
    key = 0;
    source = null;
    destination = null;
    label = null;
  }

  public void setEdgeKey(long key) {
    this.key = key;
  }

  /**
   * Returns the key given to setEdgeKey, which is 0 after clear.
   */
  public long getId() {
    return key;
  }

  public void setSourceVertex(Object source) {
    this.source = source;
  }

  public Object getSourceVertex() {
    return source;
  }

  public void setDestinationVertex(Object destination) {
    this.destination = destination;
  }

  public Object getDestinationVertex() {
    return destination;
  }

  public void setEdgeLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
