package oracle.pgx.loaders.api;

/**
 * Storing a graph failed.
 */
public class StorerException extends Exception {
  public StorerException(String message, Throwable cause) {
    super(message, cause);
  }
}
