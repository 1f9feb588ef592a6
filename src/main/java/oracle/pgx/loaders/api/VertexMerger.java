package oracle.pgx.loaders.api;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Merges the vertices read by the partitions: gives every vertex key an id and copies the
 * properties to that id.
 */
public class VertexMerger implements MemoryResource {
  protected final DataStructureFactory dataStructureFactory;
  protected final GraphConfig config;
  protected final VertexKeyMappingBuilder vertexKeyMappingBuilder;

  public VertexMerger(DataStructureFactory dataStructureFactory, GraphConfig config) {
    this.dataStructureFactory = dataStructureFactory;
    this.config = config;
    this.vertexKeyMappingBuilder = new VertexKeyMappingBuilder(config.getVertexIdType());
  }

  public VertexKeyMappingBuilder getNodeKeyMappingBuilder() {
    return vertexKeyMappingBuilder;
  }

  /**
   * Releases the key mapping; a graph keeps its own copy of the keys.
   */
  @Override
  public void close() {
    vertexKeyMappingBuilder.close();
  }
}
