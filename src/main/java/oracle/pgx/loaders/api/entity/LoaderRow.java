package oracle.pgx.loaders.api.entity;

/**
 * A row of a table that is neither a vertex nor an edge table.
 */
public class LoaderRow extends LoaderElement {
  public LoaderRow(int numProperties) {
    super(numProperties);
  }
}
