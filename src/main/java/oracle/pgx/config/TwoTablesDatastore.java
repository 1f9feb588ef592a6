package oracle.pgx.config;

/**
 * The datastores that deliver a graph as a vertex table and an edge table.
 */
public enum TwoTablesDatastore {
  SPARK
}
