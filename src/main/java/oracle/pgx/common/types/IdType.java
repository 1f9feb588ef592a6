package oracle.pgx.common.types;

/**
 * The type of the vertex keys.
 */
public enum IdType {
  INTEGER,
  LONG,
  STRING
}
