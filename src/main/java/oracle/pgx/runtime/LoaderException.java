/*
 * Checked load failure; the second constructor also chains an underlying cause.
 */
package oracle.pgx.runtime;

/**
 * Loading a graph failed.
 */
public class LoaderException extends Exception {
  public LoaderException(String message) {
    super(message);
  }

  public LoaderException(String message, Throwable cause) {
    super(message, cause);
  }
}
