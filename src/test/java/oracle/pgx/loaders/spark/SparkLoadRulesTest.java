package oracle.pgx.loaders.spark;

import static oracle.pgx.loaders.spark.SparkJobs.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.UndirectedGmGraph;

import org.junit.jupiter.api.Test;

class SparkLoadRulesTest {

  @Test
  void loadsAndStoresEachVertexKeyType() throws Exception {
    // The long keys lie above the int maximum of 2147483647, so they only fit a long key type.
    // Each type gets three keys, and the edges form the cycle first→second→third→first.
    String[][] keysByType = {{"integer", "1", "2", "3"}, {"long", "4000000001", "4000000002", "4000000003"},
        {"string", "a", "b", "c"}};
    for (String[] keys : keysByType) {
      // The vertex table here holds only the key, and each edge row is source,destination.
      new SparkJobs("\"vertex_id_type\": \"" + keys[0] + "\"").assertRoundTrip(List.of(keys[1], keys[2], keys[3]),
          List.of(keys[1] + "," + keys[2], keys[2] + "," + keys[3], keys[3] + "," + keys[1]));
    }
  }

  @Test
  void loadsAndStoresEveryPropertyType() throws Exception {
    // Each type becomes one vertex property named after itself, and the CSV columns below follow
    // this order.
    String[] types = {"integer", "long", "float", "double", "boolean", "string", "date", "local_date", "time",
        "timestamp", "time_with_timezone", "timestamp_with_timezone"};
    StringBuilder props = new StringBuilder();
    for (String type : types) {
      // The empty-builder check keeps a leading comma out of the JSON array.
      props.append(props.length() == 0 ? "" : ", ").append("{\"name\": \"").append(type).append("\", \"type\": \"")
          .append(type).append("\"}");
    }
    // Every value is written the way SparkJobs renders it back (Instant.toString for dates,
    // String.valueOf otherwise), e.g. 1.0E-9 and 00:00Z, or the sorted comparison fails. The
    // second row covers negatives, an empty string, a date before the epoch and the -18:00 offset.
    new SparkJobs("\"vertex_props\": [" + props + "]").assertRoundTrip(
        List.of("1,7,8000000000,1.5,2.25,true,text,2020-01-02T03:04:05.006Z,2020-01-02,03:04:05.006,"
                + "2020-01-02T03:04:05.006,03:04:05.006+02:00,2020-01-02T03:04:05.006-05:00",
            "2,-7,-1,-0.5,1.0E-9,false,,1969-12-31T23:59:59Z,1901-02-03,23:59:59.999,"
                + "1999-12-31T23:59:59.999,00:00Z,1970-01-01T00:00-18:00"),
        List.of("1,2"));
  }

  @Test
  void failsOnAMissingVertexNamingTheEdgeByItsGeneratedKey() {
    // one edge stream, so the keys are generated as 0, 1, 2 in stream order
    SparkJobs jobs = new SparkJobs("\"num_spark_edge_workers\": 1");
    LoaderException e = assertThrows(LoaderException.class,
        () -> jobs.load(List.of("1", "2"), List.of("1,2", "2,1", "2,99")));
    // The failing edge "2,99" is third in the single stream, so its generated key is 2L, and the
    // message names the missing destination 99.
    assertEquals(ErrorMessages.getMessage("UNKNOWN_DESTINATION_NODE_KEY", "99", 2L), e.getMessage());
  }

  @Test
  void ignoresEdgesWithAMissingSourceOrDestination() throws Exception {
    SparkJobs jobs = new SparkJobs("\"error_handling\": {\"on_missing_vertex\": \"ignore_edge\"}, "
        + "\"edge_props\": [{\"name\": \"tag\", \"type\": \"string\"}]");
    // "1,98,b" lacks its destination, "99,2,c" its source and "97,96,e" both, so only edges a, d
    // and f remain.
    jobs.load(List.of("1", "2", "3"), List.of("1,2,a", "1,98,b", "99,2,c", "2,3,d", "97,96,e", "3,1,f"));
    assertEquals(List.of("1,2,a", "2,3,d", "3,1,f"), jobs.edgeRows());
  }

  @Test
  void createsMissingVerticesWithDefaultProperties() throws Exception {
    SparkJobs jobs = new SparkJobs("\"error_handling\": {\"on_missing_vertex\": \"create_vertex\"}, "
        + "\"vertex_props\": [{\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"age\", \"type\": \"integer\"}]");
    List<String> edges = List.of("1,2", "2,7", "7,1", "8,9", "9,9");
    // Vertices 7, 8 and 9 appear only in edges. The self-loop 9,9 must create vertex 9 just once.
    jobs.load(List.of("1,Alice,30", "2,Bob,40"), edges);
    // Created vertices get the defaults: an empty name and age 0.
    assertEquals(List.of("1,Alice,30", "2,Bob,40", "7,,0", "8,,0", "9,,0"), jobs.vertexRows());
    assertEquals(sorted(edges), jobs.edgeRows());
  }

  @Test
  void reportsARowThatEndsBeforeItsLastPropertyAsAParseErrorOfItsPartition() {
    for (String[] table : new String[][] {{"vertex_props", "CANNOT_PARSE_SPARK_VERTEX_STREAM"},
        {"edge_props", "CANNOT_PARSE_SPARK_EDGE_STREAM"}}) {
      SparkJobs jobs = new SparkJobs("\"" + table[0] + "\": [{\"name\": \"age\", \"type\": \"integer\"}]");
      // Spark sends the rows without the property
      jobs.sparkConfig = new SparkJobs("\"" + table[0] + "\": []").config;
      // Each table has a single row, and row i goes to partition i % 2, so only partition 0 sends
      // a malformed row.
      LoaderException e = assertThrows(LoaderException.class, () -> jobs.load(List.of("1"), List.of("1,1")));
      assertInstanceOf(GmParseException.class, e.getCause());
      assertEquals(ErrorMessages.getMessage(table[1], 0, e.getCause().getMessage()), e.getMessage());
    }
  }

  @Test
  void skipsTheVertexTableOrTheEdgeTable() throws Exception {
    // With vertex loading skipped, vertices come only from edges, and create_vertex is needed for
    // them to exist. Three edge partitions with two rows leave one partition empty.
    SparkJobs noVertexTable = new SparkJobs("\"skip_vertex_loading\": true, \"num_spark_edge_workers\": 3, "
        + "\"error_handling\": {\"on_missing_vertex\": \"create_vertex\"}");
    noVertexTable.load(List.of(), List.of("1,2", "2,3"));
    assertEquals(List.of("1", "2", "3"), noVertexTable.vertexRows());
    assertEquals(List.of("1,2", "2,3"), noVertexTable.edgeRows());

    // The skipped edge table has no listeners, so its empty rows go nowhere and the graph has no
    // edges.
    SparkJobs noEdgeTable = new SparkJobs("\"skip_edge_loading\": true, \"num_spark_node_workers\": 3");
    noEdgeTable.load(List.of("1", "2", "3"), List.of());
    assertEquals(List.of("1", "2", "3"), noEdgeTable.vertexRows());
    assertEquals(List.of(), noEdgeTable.edgeRows());
  }

  @Test
  void semiSortsAndAddsReverseEdgesAsConfigured() throws Exception {
    SparkJobs jobs = new SparkJobs("\"semi_sort\": true, \"create_reverse_edges\": true, \"load_edge_keys\": true, "
        + "\"load_edge_label\": true, \"edge_props\": [{\"name\": \"weight\", \"type\": \"double\"}]");
    // Rows are key,source,destination,label,weight. Keys 11 and 13 are both 1→2, so equal
    // endpoints must still keep separate data.
    List<String> edges = List.of("10,1,4,x,0.4", "11,1,2,y,0.2", "12,1,3,z,0.3", "13,1,2,v,0.5", "14,4,1,w,0.1",
        "15,3,1,u,0.6");
    GmGraph graph = jobs.load(List.of("1", "2", "3", "4"), edges);
    // every edge keeps its own key, label and properties
    assertEquals(sorted(edges), jobs.edgeRows());
    // For each vertex v, this collects the sources of all forward edges into v, scanning sources
    // in ascending index order.
    for (int v = 0; v < graph.numNodes(); v++) {
      List<Integer> sources = new ArrayList<>();
      for (int u = 0; u < graph.numNodes(); u++) {
        for (long e = graph.begin(u); e < graph.begin(u + 1); e++) {
          // Semi-sorting means destinations within one vertex's out-edge range never decrease.
          if (e > graph.begin(u)) {
            assertTrue(graph.nodeIdx(e - 1) <= graph.nodeIdx(e));
          }
          if (graph.nodeIdx(e) == v) {
            sources.add(u);
          }
        }
      }
      List<Integer> reverse = new ArrayList<>();
      for (long r = graph.rBegin(v); r < graph.rBegin(v + 1); r++) {
        reverse.add(graph.rNodeIdx(r));
      }
      // The reverse list must match, duplicates included. For example, vertex 2 lists vertex 1
      // twice, for edges 11 and 13.
      assertEquals(sources, reverse);
    }
  }

  @Test
  void makesTheGraphUndirectedAsConfigured() throws Exception {
    SparkJobs jobs = new SparkJobs("\"make_undirected\": true");
    // "1,2" appears twice in the input.
    List<String> edges = List.of("1,2", "2,3", "3,1", "1,2", "4,1");
    GmGraph graph = assertInstanceOf(UndirectedGmGraph.class, jobs.load(List.of("1", "2", "3", "4"), edges));
    List<String> expected = new ArrayList<>();
    // The expected rows hold each distinct edge in both directions: 4 edges give 8 rows, and the
    // repeated 1,2 is not counted again.
    for (String edge : List.of("1,2", "2,3", "3,1", "4,1")) {
      String[] ends = edge.split(",");
      expected.add(edge);
      expected.add(ends[1] + "," + ends[0]);
    }
    assertEquals(sorted(expected), jobs.edgeRows());
    assertEquals(expected.size(), graph.numEdges());
  }

  @Test
  void endsACancelledLoadAsInterrupted() {
    SparkJobs jobs = new SparkJobs("\"vertex_id_type\": \"long\"");
    // Cancelling before the load starts must end it with the interrupted message rather than a
    // graph.
    jobs.context.cancel();
    LoaderException e = assertThrows(LoaderException.class, () -> jobs.load(List.of("1", "2"), List.of("1,2")));
    assertEquals(ErrorMessages.getMessage("INTERRUPTED_DURING_PROCESSING"), e.getMessage());
  }
}
