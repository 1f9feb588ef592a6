package oracle.pgx.config;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A graph that Spark streams as a vertex table and an edge table, each split into partitions.
 */
public class TwoTablesSparkGraphConfig extends AbstractSparkGraphConfig {

  public enum Field implements ConfigField {
    SKIP_VERTEX_LOADING(Boolean.class, false),
    SKIP_EDGE_LOADING(Boolean.class, false),
    /** The number of Spark partitions of the vertex table. */
    NUM_SPARK_NODE_WORKERS(Integer.class, 2),
    /** The number of Spark partitions of the edge table. */
    NUM_SPARK_EDGE_WORKERS(Integer.class, 2),
    /** How long, in milliseconds, the listening sockets wait for Spark to connect. */
    LISTENING_SOCKET_TIMEOUT(Integer.class, 60_000);

    private final Class<?> type;
    private final Object defaultVal;

    Field(Class<?> type, Object defaultVal) {
      this.type = type;
      this.defaultVal = defaultVal;
    }

    @Override
    public Class<?> getType() {
      return type;
    }

    @Override
    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public TwoTablesSparkGraphConfig(Map<String, Object> json) {
    super(json);
    read(Field.values(), json);
  }

  public boolean skipVertexLoading() {
    return (Boolean) get(Field.SKIP_VERTEX_LOADING);
  }

  public boolean skipEdgeLoading() {
    return (Boolean) get(Field.SKIP_EDGE_LOADING);
  }

  public int getNumSparkNodeWorkers() {
    return (Integer) get(Field.NUM_SPARK_NODE_WORKERS);
  }

  public int getNumSparkEdgeWorkers() {
    return (Integer) get(Field.NUM_SPARK_EDGE_WORKERS);
  }

  public int getListeningSocketTimeout() {
    return (Integer) get(Field.LISTENING_SOCKET_TIMEOUT);
  }
}
