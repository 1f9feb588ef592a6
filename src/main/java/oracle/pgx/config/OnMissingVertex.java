package oracle.pgx.config;

/**
 * What loading does with an edge whose source or destination vertex key is unknown.
 */
public enum OnMissingVertex {
  ERROR,
  IGNORE_EDGE,
  CREATE_VERTEX
}
