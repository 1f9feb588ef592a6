package oracle.pgx.config;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Base of the config classes: each class declares its settings as an enum of {@link ConfigField}s
 * with defaults, reads them from the JSON object a user writes, and is equal to another config of
 * the same class with the same values.
 */
public abstract class AbstractConfig {
  private static final ObjectMapper MAPPER =
      JsonMapper.builder().enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).build();

  private final Map<ConfigField, Object> values = new HashMap<>();

  /**
   * Reads a config of the given class from JSON text.
   */
  public static <T extends AbstractConfig> T parse(String json, Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /**
   * Takes each field from the JSON object, or its default where the object has no such key.
   */
  protected final void read(ConfigField[] fields, Map<String, ?> json) {
    for (ConfigField field : fields) {
      String key = ((Enum<?>) field).name().toLowerCase(Locale.ROOT);
      values.put(field, json.containsKey(key) ? convert(json.get(key), field.getType()) : field.getDefaultVal());
    }
  }

  private static Object convert(Object json, Class<?> type) {
    Object value = MAPPER.convertValue(json, type);
    // arrays are kept as lists, which compare by value
    return type.isArray() && value != null ? List.of((Object[]) value) : value;
  }

  protected final Object get(ConfigField field) {
    return values.get(field);
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && values.equals(((AbstractConfig) o).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + values;
  }
}
