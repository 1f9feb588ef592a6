package oracle.pgx.config;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The server's settings for the sockets that exchange tables with Spark.
 */
public class SparkStreamsConfig extends AbstractConfig {

  public enum Field implements ConfigField {
    /** The network interface whose IPv4 address Spark connects to; null falls back to the server setting. */
    NETWORK_INTERFACE(String.class, null),
    /** The listening ports are taken from this inclusive range; 0 lets the system pick a free port. */
    MIN_PORT_RANGE(Integer.class, 0),
    MAX_PORT_RANGE(Integer.class, 0),
    MAX_ROW_SIZE_IN_BYTES(Integer.class, 16 * 1024 * 1024);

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
  public SparkStreamsConfig(Map<String, Object> json) {
    read(Field.values(), json);
  }

  public String getNetworkInterface() {
    return (String) get(Field.NETWORK_INTERFACE);
  }

  public int getMinPortRange() {
    return (Integer) get(Field.MIN_PORT_RANGE);
  }

  public int getMaxPortRange() {
    return (Integer) get(Field.MAX_PORT_RANGE);
  }
}
