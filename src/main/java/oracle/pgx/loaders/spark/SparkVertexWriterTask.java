package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Iterator;

import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Writes a batch of vertices of a {@link oracle.pgx.runtime.GmGraph} instance to a Spark table range stream.
 */
public final class SparkVertexWriterTask extends SparkElementWriterTask {
  private final GmSetProperty<String> label;

  SparkVertexWriterTask(
      SparkTableRangeOutputStream stream,
      GmGraph graph,
      AbstractSparkGraphConfig config,
      PropertyMap vertexProps,
      GmSetProperty<String> label,
      int initialVertexId,
      int batchSize,
      DateFormat dateFormat) {

    super(stream, graph, config, vertexProps, initialVertexId, batchSize, dateFormat);
    this.label = label;
  }

  @Override
  protected void storeElements() throws StorerException, IOException {
    // Bound to the smallest value between (initialVertexId + batch_size) and the total number of vertices
    // e.g. graph.numNodes() = 5, batchSize = 2
    // * 1st batch -> initialVertexId = 0, lastVertexId = 2
    // * 2nd batch -> initialVertexId = 2, lastVertexId = 4
    // * 3rd batch -> initialVertexId = 4, lastVertexId = 5
    int lastVertexId = Math.min(graph.numNodes(), initialVertexId + batchSize);
    stream.setWriteCountLimit(lastVertexId - initialVertexId);

    for (int vertexId = initialVertexId; vertexId < lastVertexId; vertexId++) {
      // Write key
      switch (keyType) {
        case INTEGER:
          stream.writeInt((Integer) toVertexKey(vertexId));
          break;
        case LONG:
          stream.writeLong((Long) toVertexKey(vertexId));
          break;
        case STRING:
          stream.writeUTF((String) toVertexKey(vertexId));
          break;
      }

      // Write labels
      if (config.isVertexLabelsLoadingEnabled()) {
        Iterator<String> labelItr = label.GET(vertexId).iterator();
        assert labelItr.hasNext(); // vertex must have at least one label
        stream.writeUTF(labelItr.next());
      }

      // Write other props
      for (GmProperty<?> vertexProp : props.values()) {
        writeValue(vertexProp.getType(), vertexProp.GET(vertexId));
      }
    }
  }
}
