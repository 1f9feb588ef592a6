package oracle.pgx.config;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The server's settings that loading and storing use.
 */
public class RuntimeConfig extends AbstractConfig {

  public enum Field implements ConfigField {
    SPARK_STREAMS_CONFIG(SparkStreamsConfig.class, new SparkStreamsConfig(Map.of())),
    /** The network interface for the Spark streams, unless the spark streams config names one. */
    SPARK_STREAMS_INTERFACE(String.class, null),
    /** The number of threads of the server's thread pool. */
    PARALLELISM(Integer.class, Runtime.getRuntime().availableProcessors());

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
  public RuntimeConfig(Map<String, Object> json) {
    read(Field.values(), json);
  }

  public SparkStreamsConfig getSparkStreamsConfig() {
    return (SparkStreamsConfig) get(Field.SPARK_STREAMS_CONFIG);
  }

  public String getSparkStreamsInterface() {
    return (String) get(Field.SPARK_STREAMS_INTERFACE);
  }

  public int getParallelism() {
    return (Integer) get(Field.PARALLELISM);
  }
}
