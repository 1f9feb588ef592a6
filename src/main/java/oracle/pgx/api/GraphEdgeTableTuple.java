package oracle.pgx.api;

/**
 * A row of an edge table.
 */
public class GraphEdgeTableTuple extends GraphTableTuple {
  @Override
  protected GraphTableScheme.Type getTableType() {
    return GraphTableScheme.Type.EDGE_TABLE;
  }
}
