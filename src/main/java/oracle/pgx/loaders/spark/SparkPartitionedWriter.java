/*
 * Writes a graph to Spark table output streams. Vertex ids are split into contiguous batches of
 * equal size, one batch per partition, and each partition gets a vertex writer task and an edge
 * writer task. Both tasks of a partition receive the same start id and batch size. Streams are
 * fetched from the SparkStorer by partition index, and all tasks are created before any of them
 * runs through LoaderUtils.batchInvokeStorer. A single DateFormat, created in the constructor, is
 * given to every task.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the vertices and edges of a graph to Spark table streams, one vertex and one edge task per partition.
 *
 */
public final class SparkPartitionedWriter {
  private static final Logger LOG = LoggerFactory.getLogger(SparkPartitionedWriter.class);

  protected final SparkStorer storer;
  protected final GmGraph graph;
  protected final PropertyMap edgeProps;
  protected final PropertyMap vertexProps;
  protected final int numPartitions;
  protected final AbstractSparkGraphConfig graphConfig;
  /**
   * Created once from the graph config and passed to all vertex and edge tasks.
   */
  protected final DateFormat dateFormat;
  /**
   * Null when SparkStorer's overload without labels is used; the null is passed on unchanged to
   * the tasks.
   */
  protected final GmSetProperty<String> vertexLabels;
  protected final GmStringProperty edgeLabel;

  public SparkPartitionedWriter(SparkStorer storer, GmGraph graph, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, int numPartitions) throws StorerException {
    this.storer = storer;

    this.graph = graph;
    this.edgeProps = edgeProps;
    this.vertexProps = vertexProps;
    this.edgeLabel = edgeLabel;
    this.vertexLabels = vertexLabels;
    this.numPartitions = numPartitions;
    this.graphConfig = storer.getSparkGraphConfig();
    this.dateFormat = graphConfig.createDateFormat();
  }


  public final void writeElements() throws StorerException {
    long startTime = System.nanoTime();

    // Two tasks per partition, one for vertices and one for edges.
    List<SparkElementWriterTask> iterTasks = new ArrayList<>(this.numPartitions * 2);
    // Rounded up so the batches cover every vertex; throws ArithmeticException when numPartitions
    // is 0. For example, 10 nodes and 4 partitions gives 13 / 4 = 3, so partitions start at ids 0,
    // 3, 6 and 9, and the last batch ends at 10. Partitions past the last vertex write nothing.
    int batchSize = (graph.numNodes() + this.numPartitions - 1) / this.numPartitions;
    for (int partition = 0; partition < this.numPartitions; partition++) {
      try {

        // For example, with a batch size of 3, partition 2 starts at vertex id 6.
        int initialVertexId = partition * batchSize;

        // vertices
        SparkTableRangeOutputStream vertexStream = getVertexDataStreamForPartition(partition);
        iterTasks.add(getVertexIterTask(vertexStream, initialVertexId, batchSize));

        // edges
        SparkTableRangeOutputStream edgeStream = getEdgeDataStreamForPartition(partition);
        iterTasks.add(getEdgeIterTask(edgeStream, initialVertexId, batchSize));
      } catch (IOException e) {
        // A stream failure aborts the whole write before any task has run.
        throw new StorerException(
            ErrorMessages.getMessage("CANNOT_STORE_SPARK_STREAM"), e);
      }
    }

    // All vertex and edge tasks are invoked together as one batch.
    LoaderUtils.batchInvokeStorer(iterTasks);
    
    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), "WRITE");
  }

  protected SparkTableRangeOutputStream getVertexDataStreamForPartition(int partition) throws IOException {
    // Delegates to the storer, which returns the stream at this partition index in its list.
    return storer.getVertexOutputStream(partition);
  }

  protected SparkTableRangeOutputStream getEdgeDataStreamForPartition(int partition) throws IOException {
    return storer.getEdgeOutputStream(partition);
  }

  protected SparkVertexWriterTask getVertexIterTask(SparkTableRangeOutputStream stream, int initialVertexId,
      int batchSize) {
    // The task gets the start id and batch size unchanged; the existing batchSize comment
    // describes how far the last batch reaches.
    return new SparkVertexWriterTask(stream, graph, graphConfig, vertexProps, vertexLabels, initialVertexId,
        batchSize, dateFormat);
  }

  protected SparkEdgeWriterTask getEdgeIterTask(SparkTableRangeOutputStream stream, int initialVertexId,
      int batchSize) {
    return new SparkEdgeWriterTask(stream, graph, graphConfig, edgeProps, edgeLabel, initialVertexId,
        batchSize, dateFormat);
  }

}
