package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.List;

import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.AbstractStorer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Arranges for the storing of the elements in parallel by invoking SparkVertexWriterTask
 * and SparkEdgeWriterTask for vertex and edge elements
 *
 */
public class SparkStorer extends AbstractStorer {

  /**
   * Indexed by partition; must have as many entries as edgeStreams.
   */
  private final List<SparkTableRangeOutputStream> vertexStreams;
  private final List<SparkTableRangeOutputStream> edgeStreams;

  protected final AbstractSparkGraphConfig config;

  /**
   * Constructor of class {@link SparkStorer}.
   *
   * @param origin
   *          task is child of this {@link TaskContext}
   * @param config
   *          specifies the source and destination of graph configuration
   * @param vertexStreams
   *          streams for the partitions of vertex table
   * @param edgeStreams
   *          streams for the partitions of edge table
   */
  SparkStorer(TaskContext origin, AbstractSparkGraphConfig config, List<SparkTableRangeOutputStream> vertexStreams,
      List<SparkTableRangeOutputStream> edgeStreams) {
    super(origin, config);
    this.vertexStreams = vertexStreams;
    this.edgeStreams = edgeStreams;
    this.config = config;
  }

  public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
      boolean overwriteFile) throws StorerException {
    // Stores without vertex labels or edge label, passing null for both.
    storeGraphAndProperties(graph, vertexProps, edgeProps, null, null,  overwriteFile);
  }

  public void storeGraphAndProperties(GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, boolean overwriteFile)
      throws StorerException {
    // Checked only when assertions are enabled. The partition count comes from edgeStreams, so a
    // shorter vertexStreams list makes getVertexOutputStream throw IndexOutOfBoundsException.
    assert vertexStreams.size() == edgeStreams.size();

    SparkPartitionedWriter partitionedWriter = new SparkPartitionedWriter(this, graph, vertexProps, edgeProps,
        vertexLabels, edgeLabel, edgeStreams.size());

    partitionedWriter.writeElements();
  }

  /**
   * The partition must be below the list size; List.get throws IndexOutOfBoundsException
   * otherwise.
   */
  protected SparkTableRangeOutputStream getVertexOutputStream(int partition) throws IOException {
    return vertexStreams.get(partition);
  }

  protected SparkTableRangeOutputStream getEdgeOutputStream(int partition) throws IOException {
    return edgeStreams.get(partition);
  }

  public AbstractSparkGraphConfig getSparkGraphConfig() {
    return config;
  }
}
