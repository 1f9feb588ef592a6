/*
 * Tests SparkLoaderFacade with a config that uses every optional column: long vertex keys, edge
 * keys, vertex and edge labels, two vertex properties and one edge property. It checks loading,
 * storing over several partitions, and the rules by which the facade hands out a prepared loader
 * or storer.
 */
package oracle.pgx.loaders.spark;

import static oracle.pgx.loaders.spark.SparkJobs.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.TwoTablesDatastore;

import org.junit.jupiter.api.Test;

class SparkLoaderFacadeTest {
  /**
   * Vertex rows are key,label,name,age, and edge rows are key,source,destination,label,weight.
   */
  private static final String CONFIG = "\"vertex_id_type\": \"long\", \"load_edge_keys\": true, "
      + "\"load_vertex_labels\": true, \"load_edge_label\": true, "
      + "\"vertex_props\": [{\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"age\", \"type\": \"integer\"}], "
      + "\"edge_props\": [{\"name\": \"weight\", \"type\": \"double\"}]";
  private static final List<String> VERTICES = List.of("1,person,Alice,34", "2,person,Bob,41", "3,person,Carol,29",
      "10,company,Acme,75", "11,company,Globex,30");
  private static final List<String> EDGES = List.of("100,1,2,knows,0.8", "101,2,3,knows,0.5", "102,3,1,knows,0.9",
      "103,1,10,works_at,1.0", "104,2,11,works_at,1.0", "105,3,10,works_at,0.7");

  @Test
  void loadsTheGraphThatSparkStreams() throws Exception {
    SparkJobs jobs = new SparkJobs(CONFIG);
    jobs.load(VERTICES, EDGES);
    assertEquals(sorted(VERTICES), jobs.vertexRows());
    assertEquals(sorted(EDGES), jobs.edgeRows());
  }

  @Test
  void storesEveryVertexAndEdgeOnce() throws Exception {
    // four partitions per table: the vertex ranges must cover all five vertices
    SparkJobs jobs = new SparkJobs(CONFIG + ", \"num_spark_node_workers\": 4, \"num_spark_edge_workers\": 4");
    jobs.load(VERTICES, EDGES);
    // Both tables are stored over four partitions, and the rows received must match the input
    // exactly once each.
    Pair<List<String>, List<String>> stored = jobs.store();
    assertEquals(sorted(VERTICES), stored.getFirst());
    assertEquals(sorted(EDGES), stored.getSecond());
  }

  @Test
  void handsOutAPreparedLoaderOrStorerOncePerEqualConfig() throws Exception {
    SparkJobs unclaimed = new SparkJobs(CONFIG);
    SparkJobs jobs = new SparkJobs(CONFIG);
    // Both jobs now share one facade, and their configs are equal.
    jobs.facade = unclaimed.facade;
    SparkLoaderFacade facade = jobs.facade;

    // Nothing has been prepared on this facade yet, so asking for a loader or storer fails.
    assertEquals(ErrorMessages.getMessage("CANNOT_READ_SPARK_CONFIG_DIRECTLY"), assertThrows(
        IllegalArgumentException.class, () -> facade.getLoader(jobs.context, List.of(), jobs.config)).getMessage());
    assertEquals(ErrorMessages.getMessage("CANNOT_WRITE_SPARK_CONFIG_DIRECTLY"), assertThrows(
        IllegalArgumentException.class, () -> facade.getStorer(jobs.context, jobs.config)).getMessage());

    class OtherConfig extends GraphConfig {
      OtherConfig() {
        super(Map.of());
      }
    }
    // A GraphConfig that is not the two-table Spark kind is rejected, and the message names its
    // simple class name and the Spark datastore.
    String invalid = ErrorMessages.getMessage("INVALID_DATASTORE", "OtherConfig", TwoTablesDatastore.SPARK);
    assertEquals(invalid, assertThrows(IllegalArgumentException.class,
        () -> facade.getLoader(jobs.context, List.of(), new OtherConfig())).getMessage());
    assertEquals(invalid, assertThrows(IllegalArgumentException.class,
        () -> facade.getStorer(jobs.context, new OtherConfig())).getMessage());

    SparkJobs bothSkipped = new SparkJobs(CONFIG + ", \"skip_vertex_loading\": true, \"skip_edge_loading\": true");
    // A config that skips both tables is rejected when preparing.
    assertEquals(ErrorMessages.getMessage("ERROR_IN_CONFIG"), assertThrows(IllegalArgumentException.class,
        () -> facade.prepare(jobs.context, bothSkipped.config, true)).getMessage());

    // preparing an equal config again replaces the unclaimed loader, which is handed out once
    unclaimed.prepareAndPush(List.of(), List.of());
    // The load prepares an equal config again, pushes the rows and claims the loader.
    jobs.load(VERTICES, EDGES);
    assertEquals(sorted(VERTICES), jobs.vertexRows());
    // That loader has already been handed out, so asking with the equal config again fails.
    assertThrows(IllegalArgumentException.class, () -> facade.getLoader(jobs.context, List.of(), unclaimed.config));
  }
}
