/*
 * Tells whether something applies to vertices or to edges.
 */
package oracle.pgx.common.types;

public enum EntityType {
  VERTEX,
  EDGE
}
