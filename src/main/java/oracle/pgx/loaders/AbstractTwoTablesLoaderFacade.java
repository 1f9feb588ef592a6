package oracle.pgx.loaders;

import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.common.Pair;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Hands out the loaders and storers of a datastore that holds a graph as a vertex table and an
 * edge table.
 */
public abstract class AbstractTwoTablesLoaderFacade {

  protected abstract TwoTablesDatastore getDatastore();

  protected abstract boolean matchesDatastoreType(GraphLocation location);

  public abstract Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config);

  public abstract Storer getStorer(TaskContext origin, GraphConfig config);

  public abstract FormatDetector<GraphLocation> getFormatDetector(GraphLocation location);

  /**
   * Opens the data listeners of the vertex table and of the edge table for loading or storing the
   * graph of the config.
   */
  public abstract Pair<List<DataListener>, List<DataListener>> prepare(TaskContext origin, GraphConfig config,
      boolean prepareForRead);
}
