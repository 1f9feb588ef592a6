package oracle.pgx.loaders.api.entity;

import java.util.LinkedHashSet;
import java.util.Set;

public class LoaderVertex extends LoaderElement {
  private Object key;
  private final Set<String> labels = new LinkedHashSet<>();

  public LoaderVertex(int numProperties) {
    super(numProperties);
  }

  @Override
  public void clear() {
    super.clear();
    key = null;
    labels.clear();
  }

  public void setVertexKey(Object key) {
    this.key = key;
  }

  public Object getId() {
    return key;
  }

  public void addLabel(String label) {
    labels.add(label);
  }

  /**
   * The labels of the vertex; the set is reused for the next vertex.
   */
  public Set<String> getLabels() {
    return labels;
  }
}
