package oracle.pgx.api;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

/**
 * The columns of a vertex or edge table as Spark exchanges it, named and typed. A vertex row is
 * the key, the label if vertex labels are loaded, then the vertex properties; an edge row is the
 * edge key if edge keys are loaded, the source key, the destination key, the label if the edge
 * label is loaded, then the edge properties. Its JSON form is what {@link #toString()} returns.
 */
public class GraphTableScheme implements Serializable {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  public enum Type {
    VERTEX_TABLE,
    EDGE_TABLE
  }

  private final Type tableType;
  private final List<String> columnNames = new ArrayList<>();
  private final List<PropertyType> columnTypes = new ArrayList<>();

  public GraphTableScheme(Type tableType, TwoTablesSparkGraphConfig config) {
    this(tableType);
    PropertyType keyType = PropertyType.valueOf(config.getVertexIdType().name());
    if (tableType == Type.VERTEX_TABLE) {
      addColumn("key", keyType);
      if (config.isVertexLabelsLoadingEnabled()) {
        addColumn("label", PropertyType.STRING);
      }
      addColumns(config.getVertexProps());
    } else {
      if (config.isLoadEdgeKeys()) {
        addColumn("key", PropertyType.LONG);
      }
      addColumn("src", keyType);
      addColumn("dst", keyType);
      if (config.isEdgeLabelLoadingEnabled()) {
        addColumn("label", PropertyType.STRING);
      }
      addColumns(config.getEdgeProps());
    }
  }

  private GraphTableScheme(Type tableType) {
    this.tableType = tableType;
  }

  private void addColumns(List<GraphPropertyConfig> props) {
    for (GraphPropertyConfig prop : props) {
      addColumn(prop.getName(), prop.getType());
    }
  }

  private void addColumn(String name, PropertyType type) {
    columnNames.add(name);
    columnTypes.add(type);
  }

  public static GraphTableScheme fromJson(String json) throws IOException {
    JsonNode root = MAPPER.readTree(json);
    GraphTableScheme scheme = new GraphTableScheme(Type.valueOf(root.get("table_type").asText()));
    for (JsonNode column : root.get("columns")) {
      scheme.addColumn(column.get("name").asText(), PropertyType.valueOf(column.get("type").asText()));
    }
    return scheme;
  }

  public Type getTableType() {
    return tableType;
  }

  public int getNumCols() {
    return columnTypes.size();
  }

  public List<PropertyType> getColumnTypes() {
    return columnTypes;
  }

  @Override
  public String toString() {
    List<Map<String, String>> columns = new ArrayList<>();
    for (int i = 0; i < columnTypes.size(); i++) {
      Map<String, String> column = new LinkedHashMap<>();
      column.put("name", columnNames.get(i));
      column.put("type", columnTypes.get(i).name());
      columns.add(column);
    }
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("table_type", tableType.name());
    root.put("columns", columns);
    try {
      return MAPPER.writeValueAsString(root);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
