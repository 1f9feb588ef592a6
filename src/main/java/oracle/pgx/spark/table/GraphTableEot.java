package oracle.pgx.spark.table;

import java.io.Serializable;

/**
 * The end of a table stream; the id is echoed back as acknowledgement.
 */
public class GraphTableEot implements Serializable {
  public final int id;

  public GraphTableEot(int id) {
    this.id = id;
  }
}
