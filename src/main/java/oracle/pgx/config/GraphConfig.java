/*
 * Declares the graph settings as Field constants. The constructor reads each one from the JSON key
 * that is its lower-case name, or else takes its default, and each typed getter casts the stored
 * value. Array settings arrive as GraphPropertyConfig[] and are stored as lists, whose order is
 * the column order GraphTableScheme uses.
 */
package oracle.pgx.config;

import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;

/**
 * The settings of a graph to load or store: its vertex keys, properties, labels, edge keys, error
 * handling and the shape the loaded graph takes.
 */
public abstract class GraphConfig extends AbstractConfig {

  public enum Field implements ConfigField {
    VERTEX_ID_TYPE(IdType.class, IdType.LONG),
    /**
     * The empty-list defaults match the list form AbstractConfig stores for parsed arrays, so a
     * config without props equals one with an explicit empty array.
     */
    VERTEX_PROPS(GraphPropertyConfig[].class, List.of()),
    EDGE_PROPS(GraphPropertyConfig[].class, List.of()),
    LOAD_EDGE_KEYS(Boolean.class, false),
    LOAD_VERTEX_LABELS(Boolean.class, false),
    LOAD_EDGE_LABEL(Boolean.class, false),
    /**
     * Built once when the enum loads, so every config without error_handling shares this one
     * instance.
     */
    ERROR_HANDLING(ErrorHandlingConfig.class, new ErrorHandlingConfig(Map.of())),
    /**
     * This is a SimpleDateFormat pattern, and AbstractSparkGraphConfig builds a new format from it
     * on each call.
     */
    DATE_FORMAT(String.class, "yyyy-MM-dd HH:mm:ss"),
    /** Sort the neighbours of each vertex by vertex id. */
    SEMI_SORT(Boolean.class, false),
    MAKE_UNDIRECTED(Boolean.class, false),
    CREATE_REVERSE_EDGES(Boolean.class, false);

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

  protected GraphConfig(Map<String, Object> json) {
    read(Field.values(), json);
  }

  public IdType getVertexIdType() {
    return (IdType) get(Field.VERTEX_ID_TYPE);
  }

  /**
   * The vertex properties, in the order of their columns.
   */
  @SuppressWarnings("unchecked")
  public List<GraphPropertyConfig> getVertexProps() {
    return (List<GraphPropertyConfig>) get(Field.VERTEX_PROPS);
  }

  @SuppressWarnings("unchecked")
  public List<GraphPropertyConfig> getEdgeProps() {
    return (List<GraphPropertyConfig>) get(Field.EDGE_PROPS);
  }

  /**
   * Counts are list sizes; for example, two vertex_props entries give 2, the number of property
   * columns GraphTableScheme appends after key and label.
   */
  public int numNodeProperties() {
    return getVertexProps().size();
  }

  public int numEdgeProperties() {
    return getEdgeProps().size();
  }

  public boolean isLoadEdgeKeys() {
    return (Boolean) get(Field.LOAD_EDGE_KEYS);
  }

  public boolean isVertexLabelsLoadingEnabled() {
    return (Boolean) get(Field.LOAD_VERTEX_LABELS);
  }

  public boolean isEdgeLabelLoadingEnabled() {
    return (Boolean) get(Field.LOAD_EDGE_LABEL);
  }

  public ErrorHandlingConfig getErrorHandling() {
    return (ErrorHandlingConfig) get(Field.ERROR_HANDLING);
  }

  public String getDateFormat() {
    return (String) get(Field.DATE_FORMAT);
  }

  public boolean isSemiSort() {
    return (Boolean) get(Field.SEMI_SORT);
  }

  public boolean isMakeUndirected() {
    return (Boolean) get(Field.MAKE_UNDIRECTED);
  }

  public boolean isCreateReverseEdges() {
    return (Boolean) get(Field.CREATE_REVERSE_EDGES);
  }
}
