/*
 * Writes the out-edges of one batch of source vertices to a Spark table output stream, one record
 * per edge. It first sums the out-degrees in the vertex range and tells the stream how many
 * records to expect. It then writes each edge as: the optional edge key, the source and
 * destination vertex keys, the optional label, and every edge property value in map iteration
 * order. Running the task, closing the stream and wrapping errors are left to the base class.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.text.DateFormat;

import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class SparkEdgeWriterTask extends SparkElementWriterTask {
  private final GmStringProperty label;
  private final boolean writeEdgeId;

  SparkEdgeWriterTask(
      SparkTableRangeOutputStream stream,
      GmGraph graph,
      AbstractSparkGraphConfig config,
      PropertyMap edgeProps,
      GmStringProperty label,
      int initialVertexId,
      int batchSize,
      DateFormat dateFormat
  ) {
    super(stream, graph, config, edgeProps, initialVertexId, batchSize, dateFormat);
    this.label = label;
    writeEdgeId = config.isLoadEdgeKeys();
  }

  @Override
  protected void storeElements() throws StorerException, IOException {
    // Clamps the batch end to the vertex count; for example, 1000 vertices, a start of 900 and a
    // batch of 200 give an end of 1000.
    int lastVertexId = Math.min(graph.numNodes(), initialVertexId + batchSize);
    int elementsToSend = 0;
    for (int vertexId = initialVertexId; vertexId < lastVertexId; vertexId++) {
      // In the CSR layout begin(v+1) - begin(v) is the out-degree of v, so the sum is exactly the
      // number of edges the second loop writes.
      elementsToSend += graph.begin(vertexId + 1) - graph.begin(vertexId);
    }
    stream.setWriteCountLimit(elementsToSend);

    for (int vertexId = initialVertexId; vertexId < lastVertexId; vertexId++) {
      // Edges of a vertex are the contiguous range from begin(v) up to begin(v+1), and
      // nodeIdx(edge) gives the destination vertex id.
      for (long edge = graph.begin(vertexId); edge < graph.begin(vertexId+1); ++edge) {
        if (writeEdgeId) {
          stream.writeLong(graph.edgeId2LongKey(edge));
        }

        switch (keyType) {
          case INTEGER:
            stream.writeInt((int) toVertexKey(vertexId));
            stream.writeInt((int) toVertexKey(graph.nodeIdx(edge)));
            break;
          case LONG:
            stream.writeLong((long) toVertexKey(vertexId));
            stream.writeLong((long) toVertexKey(graph.nodeIdx(edge)));
            break;
          case STRING:
            stream.writeUTF((String) toVertexKey(vertexId));
            stream.writeUTF((String) toVertexKey(graph.nodeIdx(edge)));
            break;
        }

        if (config.isEdgeLabelLoadingEnabled()) {
          stream.writeUTF(label.GET(edge));
        }

        for (GmProperty<?> edgeProp : props.values()) {
          writeValue(edgeProp.getType(), edgeProp.GET(edge));
        }
      }
    }
  }
}
