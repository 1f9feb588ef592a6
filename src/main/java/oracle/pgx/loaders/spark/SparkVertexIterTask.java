/*
 * Reads every vertex of one partition from a parser and loads it through the hooks of
 * AbstractVertexIterTask. For each vertex, addVertex stores the key into vertexKeys and fills the
 * property helpers, and onEntityLoaded records the progress; onDone runs once the parser is
 * drained. I/O failures become a LoaderException, and parse failures become a parsing error that
 * names the partition.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.loaders.api.AbstractVertexIterTask;
import oracle.pgx.loaders.api.KeyHolderUtils;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.entity.LoaderVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigList;

public final class SparkVertexIterTask extends AbstractVertexIterTask {

  /**
   * Key holder filled with one key per loaded vertex; size() reports its current length.
   */
  private final BigList vertexKeys;

  private final int partition;
  /**
   * Read once from the config, so changing the config after construction has no effect on this
   * task.
   */
  private final boolean loadingLabels;

  /**
   * Must be set through setVertexLabelsPropIdx before call when labels are enabled; otherwise it
   * keeps its default of 0.
   */
  private int vertexLabelsPropIdx;

  protected final SparkLoader loader;
  protected final SparkParser parser;

  SparkVertexIterTask(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      AtomicLong totalCount,
      BigList vertexKeys,
      PropReadHelper[] vPropHelpers,
      SparkParser parser,
      SparkLoader loader,
      int partition,
      Set<String> loggedMissedKeys) {

    super(origin, listeners, totalCount, vPropHelpers, loader.getSparkGraphConfig(), loggedMissedKeys);
    this.vertexKeys = vertexKeys;
    this.parser = parser;
    this.loader = loader;
    this.partition = partition;
    loadingLabels = loader.getSparkGraphConfig().isVertexLabelsLoadingEnabled();
  }

  @Override
  public long size() {
    return vertexKeys.size();
  }

  /**
   * The partition number is passed along only for error messages.
   */
  @Override
  public Void call() throws Exception {
    try {
      loadVertices();

      // The returned object is irrelevant. This is just to satisfy the typing.
      return null;
    } catch (IOException e) {
      throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_SPARK_STREAM"), e);
    } catch (GmParseException e) {
      throw LoaderUtils.createSparkParsingErrorException("CANNOT_PARSE_SPARK_VERTEX_STREAM", partition, e);
    }
  }
  
  /*
   * Deserialize from ObjectStream
   */
  private void loadVertices() throws Exception {
    // Each vertex is added before it is counted, so onEntityLoaded sees the vertex already stored.
    while (parser.hasMoreElements()) {
      LoaderVertex vertex = parser.getNextVertex();
      addVertex(vertex);
      onEntityLoaded();
    }
    onDone();
  }

  @Override
  protected final void addVertexKey(LoaderVertex vertex) {
    KeyHolderUtils.addKey(vertexKeys, vertex.getId());
  }

  @Override
  protected final void addVertexLabels(LoaderVertex vertex) throws LoaderException {
    if (loadingLabels) {
      // Labels are written into the helper at vertexLabelsPropIdx, separate from the regular
      // property helpers.
      vPropHelpers[vertexLabelsPropIdx].addValue(vertex.getLabels());
    }
  }

  @Override
  protected final Object getVertexPropValue(LoaderVertex vertex, String propKey, int propId) {
    // Values are looked up by position propId in the vertex; propKey plays no part in the lookup.
    return vertex.getProperty(propId);
  }

  public void setVertexLabelsPropIdx(int vertexLabelsPropIdx) {
    this.vertexLabelsPropIdx = vertexLabelsPropIdx;
  }
}
