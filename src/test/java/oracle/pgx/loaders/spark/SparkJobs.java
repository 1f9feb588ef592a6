package oracle.pgx.loaders.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.Pair;
import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import spark.standin.SparkStandIn;

/**
 * Joins the facade and the Spark stand-in as a server does: prepare, push or collect the tables,
 * load or store. Rows are rendered as CSV text, columns in table order.
 */
final class SparkJobs {
  static final RuntimeConfig SERVER = parse("{\"spark_streams_interface\": \"lo\", \"parallelism\": 8}",
      RuntimeConfig.class);

  static {
    ThreadPool.init(SERVER);
  }

  SparkLoaderFacade facade = new SparkLoaderFacade();
  final TaskContext context = new TaskContext(SERVER);
  final TwoTablesSparkGraphConfig config;
  /** The config whose tables Spark sends: the loader's own unless a test sets another. */
  TwoTablesSparkGraphConfig sparkConfig;
  final PropertyMap vertexProps = new PropertyMap();
  final PropertyMap edgeProps = new PropertyMap();
  final ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
  final ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
  GmGraph graph;

  /**
   * A graph config of the given JSON fields, two partitions per table unless they say otherwise.
   */
  SparkJobs(String configFields) {
    config = parse("{\"num_spark_node_workers\": 2, \"num_spark_edge_workers\": 2, " + configFields + "}",
        TwoTablesSparkGraphConfig.class);
    sparkConfig = config;
  }

  static <T extends AbstractConfig> T parse(String json, Class<T> type) {
    try {
      return AbstractConfig.parse(json, type);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Prepares for reading and pushes the tables to the listeners.
   */
  Pair<List<DataListener>, List<DataListener>> prepareAndPush(List<String> vertexRows, List<String> edgeRows) {
    GraphTableScheme vertexScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, sparkConfig);
    GraphTableScheme edgeScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, sparkConfig);
    List<List<Object>> vertexValues = SparkStandIn.parse(vertexScheme, vertexRows);
    List<List<Object>> edgeValues = SparkStandIn.parse(edgeScheme, edgeRows);
    Pair<List<DataListener>, List<DataListener>> listeners = facade.prepare(context, config, true);
    SparkStandIn.push(listeners.getFirst(), vertexScheme, config.getNumSparkNodeWorkers(), vertexValues);
    SparkStandIn.push(listeners.getSecond(), edgeScheme, config.getNumSparkEdgeWorkers(), edgeValues);
    return listeners;
  }

  GmGraph load(List<String> vertexRows, List<String> edgeRows) throws LoaderException {
    prepareAndPush(vertexRows, edgeRows);
    graph = facade.getLoader(context, List.of(), config)
        .loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabel);
    return graph;
  }

  /**
   * Stores the loaded graph and returns the rows the stand-in received: the vertex table, then the
   * edge table.
   */
  Pair<List<String>, List<String>> store() throws IOException, StorerException {
    Pair<List<DataListener>, List<DataListener>> listeners = facade.prepare(context, config, false);
    CompletableFuture<List<List<Object>>> vertexTable =
        SparkStandIn.collect(listeners.getFirst(), config.getNumSparkNodeWorkers());
    CompletableFuture<List<List<Object>>> edgeTable =
        SparkStandIn.collect(listeners.getSecond(), config.getNumSparkEdgeWorkers());
    facade.getStorer(context, config)
        .storeGraphAndProperties(graph, vertexProps, edgeProps, vertexLabels.get(), edgeLabel.get(), true);
    return new Pair<>(render(vertexTable.join()), render(edgeTable.join()));
  }

  /**
   * The loaded vertices as vertex table rows.
   */
  List<String> vertexRows() {
    List<List<Object>> rows = new ArrayList<>();
    for (int v = 0; v < graph.numNodes(); v++) {
      List<Object> row = new ArrayList<>();
      row.add(graph.vertexIdToKey(v));
      if (config.isVertexLabelsLoadingEnabled()) {
        row.add(vertexLabels.get().GET(v).iterator().next());
      }
      addProperties(row, vertexProps, v);
      rows.add(row);
    }
    return render(rows);
  }

  /**
   * The loaded edges as edge table rows, in CSR order.
   */
  List<String> edgeRows() {
    List<List<Object>> rows = new ArrayList<>();
    for (int v = 0; v < graph.numNodes(); v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        List<Object> row = new ArrayList<>();
        if (config.isLoadEdgeKeys()) {
          row.add(graph.edgeId2LongKey(e));
        }
        row.add(graph.vertexIdToKey(v));
        row.add(graph.vertexIdToKey(graph.nodeIdx(e)));
        if (config.isEdgeLabelLoadingEnabled()) {
          row.add(edgeLabel.get().GET(e));
        }
        addProperties(row, edgeProps, e);
        rows.add(row);
      }
    }
    return render(rows);
  }

  private static void addProperties(List<Object> row, PropertyMap props, long index) {
    for (GmProperty<?> prop : props.values()) {
      row.add(prop.GET(index));
    }
  }

  private static List<String> render(List<List<Object>> rows) {
    return rows.stream()
        .map(row -> row.stream()
            .map(value -> value instanceof Date ? ((Date) value).toInstant().toString() : String.valueOf(value))
            .collect(Collectors.joining(",")))
        .sorted()
        .collect(Collectors.toList());
  }

  /**
   * Loads the tables, checks that the graph holds exactly their rows, stores it and checks that
   * Spark receives exactly those rows again.
   */
  void assertRoundTrip(List<String> vertexRows, List<String> edgeRows) throws Exception {
    load(vertexRows, edgeRows);
    assertEquals(sorted(vertexRows), vertexRows());
    assertEquals(sorted(edgeRows), edgeRows());
    Pair<List<String>, List<String>> stored = store();
    assertEquals(sorted(vertexRows), stored.getFirst());
    assertEquals(sorted(edgeRows), stored.getSecond());
  }

  static List<String> sorted(List<String> rows) {
    return rows.stream().sorted().collect(Collectors.toList());
  }
}
