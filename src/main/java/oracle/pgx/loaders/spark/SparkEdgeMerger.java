/*
 * Gives the shared edge merger Spark-specific cleanup: it keeps its own typed reference to the
 * partitioned edge getter it merges from, so that closing the merger also closes that getter.
 */
package oracle.pgx.loaders.spark;

import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.EdgeMerger;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class SparkEdgeMerger extends EdgeMerger {
  protected final SparkPartitionedEdgeGet partitionedEdgeGet;

  public SparkEdgeMerger(AbstractSparkGraphConfig graphConfig,
                         DataStructureFactory dataStructureFactory,
                         int numVertices,
                         SparkPartitionedEdgeGet partitionedEdgeGet) {
    super(graphConfig, dataStructureFactory, numVertices, partitionedEdgeGet);
    // Kept as a field because close needs the concrete Spark getter.
    this.partitionedEdgeGet = partitionedEdgeGet;
  }

  @Override
  public void close() {
    partitionedEdgeGet.close();
  }
}
