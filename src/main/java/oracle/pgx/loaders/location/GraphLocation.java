package oracle.pgx.loaders.location;

/**
 * Where the data of a graph lies. Facades that claim graphs by location tell these apart by type.
 */
public interface GraphLocation {
}
