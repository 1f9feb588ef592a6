/*
 * Holds the settings of one graph property, read from a JSON map: the constructor hands every
 * Field constant and the map to the inherited read, and each getter casts the value stored under
 * its field.
 */
package oracle.pgx.config;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonCreator;

import oracle.pgx.common.types.PropertyType;

/**
 * A vertex or edge property: its name, type and dimension.
 */
public class GraphPropertyConfig extends AbstractConfig {

  public enum Field implements ConfigField {
    NAME(String.class, null),
    TYPE(PropertyType.class, null),
    /**
     * Each constant pairs the Java class expected for its value with a default. NAME and TYPE
     * default to null.
     */
    DIMENSION(Integer.class, 0);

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
  public GraphPropertyConfig(Map<String, Object> json) {
    read(Field.values(), json);
  }

  public String getName() {
    return (String) get(Field.NAME);
  }

  public PropertyType getType() {
    return (PropertyType) get(Field.TYPE);
  }

  public int getDimension() {
    // Unboxing the Integer throws NullPointerException if the stored value is null.
    return (Integer) get(Field.DIMENSION);
  }
}
