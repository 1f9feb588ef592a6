/*
 * Round-trips a graph through SparkLoaderFacade. It reads a TwoTablesSparkGraphConfig from the
 * JSON file named by the first argument and turns the two CSV files into rows shaped by the vertex
 * and edge schemes that config implies. Those rows are pushed to the read listeners from
 * facade.prepare while the loader builds the graph. It then prints each vertex with its label and
 * properties, and each edge found through the begin offsets of its source vertex. Finally it opens
 * write listeners, stores the graph through the storer and prints the rows collected from them.
 * Push and collect run as futures that are joined only after the load or store call returns.
 */
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.Pair;
import oracle.pgx.config.AbstractConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.spark.SparkLoaderFacade;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import spark.standin.SparkStandIn;

/**
 * Loads a graph from a vertex CSV and an edge CSV that the Spark stand-in streams, prints it,
 * stores it back to the stand-in and prints the rows it received.
 *
 * <p>Arguments: graph config JSON, vertex CSV, edge CSV.
 */
public final class SparkLoaderExample {

  public static void main(String[] args) throws Exception {
    TwoTablesSparkGraphConfig config =
        AbstractConfig.parse(Files.readString(Path.of(args[0])), TwoTablesSparkGraphConfig.class);
    // rows that do not fit the config fail here, before any stream waits for them
    GraphTableScheme vertexScheme = new GraphTableScheme(GraphTableScheme.Type.VERTEX_TABLE, config);
    GraphTableScheme edgeScheme = new GraphTableScheme(GraphTableScheme.Type.EDGE_TABLE, config);
    List<List<Object>> vertexRows = SparkStandIn.parse(vertexScheme, Files.readAllLines(Path.of(args[1])));
    List<List<Object>> edgeRows = SparkStandIn.parse(edgeScheme, Files.readAllLines(Path.of(args[2])));

    // the server's part: its settings, thread pool and a task context
    RuntimeConfig serverConfig =
        AbstractConfig.parse("{\"spark_streams_interface\": \"lo\", \"parallelism\": 4}", RuntimeConfig.class);
    ThreadPool.init(serverConfig);
    TaskContext context = new TaskContext(serverConfig);
    SparkLoaderFacade facade = new SparkLoaderFacade();

    // Called with true here and with false before storing. The pair's first list serves the vertex
    // table and the second the edge table, and each is pushed with the worker count the config
    // gives for that table.
    Pair<List<DataListener>, List<DataListener>> readListeners = facade.prepare(context, config, true);
    // The pushes start before the loader is created and are joined only after
    // loadGraphAndProperties returns, so the rows travel while the load runs.
    CompletableFuture<Void> vertexPush =
        SparkStandIn.push(readListeners.getFirst(), vertexScheme, config.getNumSparkNodeWorkers(), vertexRows);
    CompletableFuture<Void> edgePush =
        SparkStandIn.push(readListeners.getSecond(), edgeScheme, config.getNumSparkEdgeWorkers(), edgeRows);
    PropertyMap vertexProps = new PropertyMap();
    PropertyMap edgeProps = new PropertyMap();
    // The loader fills these holders and the two maps. The printing below treats a null holder
    // value as no label and prints an empty string instead.
    ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
    ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
    Loader loader = facade.getLoader(context, List.of(), config);
    GmGraph graph = loader.loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabel);
    CompletableFuture.allOf(vertexPush, edgePush).join();

    System.out.println("Loaded vertices:");
    for (int v = 0; v < graph.numNodes(); v++) {
      System.out.println("  " + graph.vertexIdToKey(v) + " " + (vertexLabels.get() == null ? "" : vertexLabels.get().GET(v))
          + properties(vertexProps, v));
    }
    System.out.println("Loaded edges:");
    for (int v = 0; v < graph.numNodes(); v++) {
      // The edges of vertex v occupy the ids from begin(v) up to but not including begin(v + 1),
      // so the last vertex reads begin(numNodes) as its end. For example, begin(0) = 0 and
      // begin(1) = 3 give vertex 0 the edges 0, 1 and 2, and nodeIdx(e) is each edge's
      // destination.
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        System.out.println("  " + graph.edgeId2LongKey(e) + ": " + graph.vertexIdToKey(v) + " -> "
            + graph.vertexIdToKey(graph.nodeIdx(e)) + " " + (edgeLabel.get() == null ? "" : edgeLabel.get().GET(e))
            + properties(edgeProps, e));
      }
    }

    Pair<List<DataListener>, List<DataListener>> writeListeners = facade.prepare(context, config, false);
    // As with the pushes, both collects start before storeGraphAndProperties and are joined after
    // it. Each uses the worker count of its table.
    CompletableFuture<List<List<Object>>> vertexTable =
        SparkStandIn.collect(writeListeners.getFirst(), config.getNumSparkNodeWorkers());
    CompletableFuture<List<List<Object>>> edgeTable =
        SparkStandIn.collect(writeListeners.getSecond(), config.getNumSparkEdgeWorkers());
    facade.getStorer(context, config)
        .storeGraphAndProperties(graph, vertexProps, edgeProps, vertexLabels.get(), edgeLabel.get(), true);
    System.out.println("Stored vertex rows:");
    vertexTable.join().forEach(row -> System.out.println("  " + row));
    System.out.println("Stored edge rows:");
    edgeTable.join().forEach(row -> System.out.println("  " + row));
    // Closed only at the end, after the graph it built has been printed and stored.
    loader.close();
  }

  /**
   * Appends " name=value" for every property in the map, read at the given vertex or edge index.
   * For example, a map holding weight with 2.5 at index 3 yields " weight=2.5", and an empty map
   * yields an empty string.
   */
  private static String properties(PropertyMap props, long index) {
    StringBuilder text = new StringBuilder();
    props.forEach((name, prop) -> text.append(' ').append(name).append('=').append(((GmProperty<?>) prop).GET(index)));
    return text.toString();
  }
}
