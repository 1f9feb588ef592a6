package oracle.pgx.api;

/**
 * A row of a vertex table.
 */
public class GraphVertexTableTuple extends GraphTableTuple {
  @Override
  protected GraphTableScheme.Type getTableType() {
    return GraphTableScheme.Type.VERTEX_TABLE;
  }
}
