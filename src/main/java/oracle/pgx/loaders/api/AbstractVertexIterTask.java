/*
 * Base for tasks that read the vertices of one partition. Subclasses supply the key, the labels
 * and the lookup of each property value, and addVertex calls them in that order. Each vertex then
 * appends one entry to every property helper, either its value or the default, so the helpers stay
 * aligned by vertex position.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * Reads the vertices of one partition into its key list and property helpers.
 */
public abstract class AbstractVertexIterTask extends AbstractReaderTask {
  protected final PropReadHelper[] vPropHelpers;
  private final List<GraphPropertyConfig> vertexPropertyConfigs;

  protected AbstractVertexIterTask(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount,
      PropReadHelper[] vPropHelpers, GraphConfig config, Set<String> loggedMissedKeys) {
    super(totalCount, loggedMissedKeys);
    this.vPropHelpers = vPropHelpers;
    this.vertexPropertyConfigs = config.getVertexProps();
  }

  /**
   * Adds the key, the labels and every property of the vertex; a missing property gets its
   * default value.
   */
  protected void addVertex(LoaderVertex vertex) throws LoaderException {
    addVertexKey(vertex);
    addVertexLabels(vertex);
    // propId indexes both the config list and vPropHelpers, so vPropHelpers needs one helper per
    // configured vertex property, in the same order.
    for (int propId = 0; propId < vertexPropertyConfigs.size(); propId++) {
      String propKey = vertexPropertyConfigs.get(propId).getName();
      Object value = getVertexPropValue(vertex, propKey, propId);
      // A null from the lookup counts as missing, so a stored value can never be null. It takes
      // the default instead.
      if (value == null) {
        reportMissingPropKey(vertex.getId(), propKey);
        vPropHelpers[propId].addDefault();
      } else {
        vPropHelpers[propId].addValue(value);
      }
    }
  }

  protected abstract void addVertexKey(LoaderVertex vertex);

  protected abstract void addVertexLabels(LoaderVertex vertex) throws LoaderException;

  /**
   * Receives both the property name and its index in the vertex property list. Returning null
   * makes addVertex store the default.
   */
  protected abstract Object getVertexPropValue(LoaderVertex vertex, String propKey, int propId);
}
