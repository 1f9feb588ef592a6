package oracle.pgx.common.types;

import java.util.Collections;
import java.util.Set;

public final class Node {
  /**
   * The labels of a vertex that has none.
   */
  public static final Set<String> NO_VERTEX_LABELS = Collections.emptySet();

  private Node() {
  }
}
