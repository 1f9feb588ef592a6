/*
 * Reads the single setting on_missing_vertex, defaulting to OnMissingVertex.ERROR. GraphConfig
 * uses an instance built from an empty map as its default for error_handling.
 */
package oracle.pgx.config;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * How loading handles faulty data.
 */
public class ErrorHandlingConfig extends AbstractConfig {

  public enum Field implements ConfigField {
    ON_MISSING_VERTEX(OnMissingVertex.class, OnMissingVertex.ERROR);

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

  /**
   * Jackson passes the whole JSON object as the map. read takes only the keys of Field, so any
   * other key is ignored.
   */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public ErrorHandlingConfig(Map<String, Object> json) {
    read(Field.values(), json);
  }

  public OnMissingVertex getOnMissingVertex() {
    return (OnMissingVertex) get(Field.ON_MISSING_VERTEX);
  }
}
