package oracle.pgx.api.exceptions;

/**
 * A failure while exchanging data with Spark.
 */
public class PgxSparkRuntimeException extends RuntimeException {
  public PgxSparkRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
