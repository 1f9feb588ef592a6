package oracle.pgx.loaders.api;

/**
 * Recognizes the data format of a datastore at a location.
 */
public interface FormatDetector<T> {
}
