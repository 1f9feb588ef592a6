package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the loaders: the task context, the listeners told each phase, and the shape that the
 * graph config gives the loaded graph.
 */
public abstract class AbstractLoader implements Loader {
  protected final TaskContext origin;
  protected final List<GraphBuilderListener> listeners;
  protected boolean doSemiSort;
  protected boolean makeUndirected;
  protected boolean createReverseEdges;

  private final GraphConfig graphConfig;
  private final DataStructureFactory dataStructureFactory = new DataStructureFactory();

  protected AbstractLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig graphConfig) {
    this.origin = origin;
    this.listeners = listeners;
    this.graphConfig = graphConfig;
    this.doSemiSort = graphConfig.isSemiSort();
    this.makeUndirected = graphConfig.isMakeUndirected();
    this.createReverseEdges = graphConfig.isCreateReverseEdges();
  }

  /**
   * Throws if the task was cancelled.
   */
  public static void checkCancelled(TaskContext origin) throws InterruptedException {
    if (origin.isCancelled()) {
      throw new InterruptedException("task cancelled");
    }
  }

  public DataStructureFactory getDataStructureFactory() {
    return dataStructureFactory;
  }

  public RuntimeConfig getRuntimeConfig() {
    return origin.getPgxConfig();
  }

  protected boolean loadVertexLabels() {
    return graphConfig.isVertexLabelsLoadingEnabled();
  }

  protected boolean loadEdgeLabel() {
    return graphConfig.isEdgeLabelLoadingEnabled();
  }

  /**
   * Whether the graph gets the mapping from edges to the edge keys that were loaded.
   */
  protected boolean createEdgeIndexOrMapping() {
    return graphConfig.isLoadEdgeKeys();
  }
}
