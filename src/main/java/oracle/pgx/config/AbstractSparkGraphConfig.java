package oracle.pgx.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * A graph whose data Spark streams in or out.
 */
public abstract class AbstractSparkGraphConfig extends GraphConfig {

  protected AbstractSparkGraphConfig(Map<String, Object> json) {
    super(json);
  }

  /**
   * The format of the graph data: tables streamed by Spark.
   */
  public TwoTablesDatastore getFormat() {
    return TwoTablesDatastore.SPARK;
  }

  /**
   * A new date format of the configured pattern (date formats are not thread-safe).
   */
  public DateFormat createDateFormat() {
    return new SimpleDateFormat(getDateFormat());
  }
}
