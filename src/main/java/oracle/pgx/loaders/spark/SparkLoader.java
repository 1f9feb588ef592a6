/*
 * Turns the given vertex and edge stream lists into a GmGraph plus its property maps and labels.
 * The vertex merger is the shared hub: its key mapping builder is handed to the edge getter to
 * translate edge endpoint keys, and its vertex count sizes the edge structures, so vertices must
 * be read before edges. Every getter and merger made by the create methods is registered in one
 * memory resource collection, which close releases. Listeners are told each phase name as it
 * starts.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.MemoryResourceCollection;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.UndirectedGmGraph;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Undirect;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader for graphs given as Spark streams, one stream per vertex partition and one per edge partition.
 * The graph is built in the following phases:
 * <ol>
 * <li>load vertices from all vertex partitions</li>
 * <li>merge vertices (deferred until after edge loading if missing vertices are to be created)</li>
 * <li>load edges from all edge partitions</li>
 * <li>merge edges</li>
 * <li>create the CSR graph</li>
 * </ol>
 */
public class SparkLoader extends AbstractLoader {
  private static final Logger LOG = LoggerFactory.getLogger(SparkLoader.class);

  /**
   * Collects every getter and merger produced by the create methods, so that close can release
   * them together.
   */
  private final MemoryResourceCollection allocatedResources = new MemoryResourceCollection();
  private final List<SparkTableRangeInputStream> vertexStreams;
  private final List<SparkTableRangeInputStream> edgeStreams;
  protected final AbstractSparkGraphConfig config;

  SparkLoader(TaskContext origin, List<GraphBuilderListener> listeners, AbstractSparkGraphConfig config,
              List<SparkTableRangeInputStream> vertexStreams,
              List<SparkTableRangeInputStream> edgeStreams) {
    super(origin, listeners, config);
    this.vertexStreams = vertexStreams;
    this.edgeStreams = edgeStreams;
    this.config = config;
  }

  /**
   * Adds the resource to the collection and returns it unchanged, so each create method can
   * register and return in one expression.
   */
  private <T extends MemoryResource> T registerResource(T resource) {
    allocatedResources.add(resource);
    return resource;
  }

  /**
   * Returns true if elements using unknown vertex keys should automatically generate vertices for these keys,
   * i.e. if missing vertices are configured to be created.
   */
  protected boolean isDeferVertexMerging() {
    // This single setting decides both whether vertex merging waits until after edge loading and
    // the defer flag passed to both partitioned getters.
    return config.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX;
  }

  public GmGraph loadGraphAndProperties(
      PropertyMap vertexProps, PropertyMap edgeProps,
      ObjectHolder<GmSetProperty<String>> vertexLabels,
      ObjectHolder<GmStringProperty> edgeLabel
  ) throws LoaderException {
    try {
      boolean loadVertexLabels = loadVertexLabels();
      SparkVertexMerger vertexMerger = processVertices(origin, listeners, vertexProps, vertexLabels, loadVertexLabels);

      boolean loadEdgeLabel = loadEdgeLabel();
      SparkEdgeMerger edgeMerger = processEdges(origin, listeners, vertexMerger, vertexProps, edgeProps, loadEdgeLabel);
      // The key mapping builder is taken from the vertex merger after edge processing, so it also
      // holds any vertices created for missing edge endpoints.
      return createGraph(vertexMerger.getNodeKeyMappingBuilder(), edgeMerger, vertexMerger,
          vertexProps, edgeProps, vertexLabels, edgeLabel);
    } catch (InterruptedException e) {
      // An interrupt in any phase surfaces as a LoaderException; resources registered so far stay
      // in the collection until close.
      throw new LoaderException(ErrorMessages.getMessage("INTERRUPTED_DURING_PROCESSING"), e);
    }
  }

  private GmGraph createGraph(VertexKeyMappingBuilder vertexKeyMappingBuilder, SparkEdgeMerger edgeMerger,
                              SparkVertexMerger vertexMerger, @Nullable PropertyMap vertexProps,
                              @Nullable PropertyMap edgeProps,
                              @Nullable ObjectHolder<GmSetProperty<String>> vertexLabels,
                              @Nullable ObjectHolder<GmStringProperty> edgeLabel)  {
    onPhaseEntered(listeners, Phase.CREATE_CSR);
    GmGraph g = new GmGraph(getDataStructureFactory());
    // The label holders are written only when the matching label loading is enabled.
    if (loadVertexLabels()) {
      vertexLabels.set(vertexMerger.getVertexLabels());
    }
    if (loadEdgeLabel()) {
      edgeLabel.set(edgeMerger.getEdgeLabel());
    }
    // Installs the merged CSR arrays: begin holds each vertex's first edge offset, and nodeIdx
    // holds each edge's destination.
    g.overrideGraphData(edgeMerger.getBegin(), edgeMerger.getNodeIdx());
    if (doSemiSort) {
      // The edge label and all edge property maps are passed along so they are reordered together
      // with the edges.
      g.doSemiSort(edgeLabel, new ArrayList<>(edgeProps.values()));
    }
    if (makeUndirected) {
      MutationResult<UndirectedGmGraph> mutationResult = Undirect
          .undirect(
              g.getArrayFactory(),
              g,
              false,
              false,
              true
          );
      // From here g is the undirected graph. The caller's edge property map is then closed and
      // emptied, so no edge properties are returned for an undirected load.
      g = mutationResult.getGraph();

      // close loaded properties and clear the map
      if (edgeProps != null) {
        AutoCloseableHelper.closeAll(edgeProps.values());
        edgeProps.clear();
      }
    }
    if (createReverseEdges) {
      // Reverse edges are built on whichever graph g now is, so after undirecting they are built
      // for the undirected graph.
      g.makeReverseEdges();
    }
    g.overrideVertexKeyMapping(vertexKeyMappingBuilder);
    if (createEdgeIndexOrMapping()) {
      // The edge key mapping is installed only when edge keys are loaded, and its array comes from
      // the edge merger.
      g.overrideEdgeKeyMapping(new EdgeKeyMappingImpl(edgeMerger.getEdgeKeyMappingArray()));
    }
    return g;
  }

  private SparkVertexMerger processVertices(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps,
                                            ObjectHolder<GmSetProperty<String>> vertexLabels,
                                            boolean loadVertexLabels) throws LoaderException, InterruptedException {
    onPhaseEntered(listeners, Phase.LOAD_VERTICES);

    SparkPartitionedVertexGet partitionedVertexGet = createPartitionedVertexGet();
    partitionedVertexGet.getElements(origin, listeners);

    onPhaseEntered(listeners, Phase.MERGE_VERTICES);

    SparkVertexMerger vertexMerger = createVertexMerger(partitionedVertexGet);

    // When missing vertices are to be created from edges, merging waits until processEdges has
    // gathered those extra keys.
    if (!isDeferVertexMerging()) {
      vertexMerger.mergeVertices(origin, listeners, vertexProps);
    }
    return vertexMerger;
  }

  protected SparkPartitionedVertexGet createPartitionedVertexGet() throws LoaderException {
    return registerResource(new SparkPartitionedVertexGet(this,
        vertexStreams.size(),
        getSparkGraphConfig().isVertexLabelsLoadingEnabled(),
        isDeferVertexMerging()));
  }

  protected SparkVertexMerger createVertexMerger(SparkPartitionedVertexGet partitionedVertexGet) {
    return registerResource(new SparkVertexMerger(partitionedVertexGet, getDataStructureFactory(), config));
  }

  private SparkEdgeMerger processEdges(TaskContext origin, List<GraphBuilderListener> listeners,
                                       SparkVertexMerger vertexMerger, PropertyMap vertexProps,
                                       PropertyMap edgeProps, boolean loadEdgeLabel)
      throws LoaderException, InterruptedException {
    // This count is taken before edge loading and only sizes the edge getter; deferred vertices
    // can raise it later.
    int numVertices = vertexMerger.getTotalVertexCount();
    VertexKeyMappingBuilder vertexKeyMappingBuilder = vertexMerger.getNodeKeyMappingBuilder();


    onPhaseEntered(listeners, Phase.LOAD_EDGES);

    SparkPartitionedEdgeGet partitionedEdgeGet =
        createPartitionedEdgeGet(vertexKeyMappingBuilder, numVertices, loadEdgeLabel);
    LOG.debug("Edge getter: {}", partitionedEdgeGet.getClass().getSimpleName());
    partitionedEdgeGet.getElements(origin, listeners);

    // The order is needed. The deferred vertex keys collected by the edge getter are added first,
    // then the edge splits are fixed, then the vertices are merged. This way the merged mapping
    // covers the created vertices before the edges are merged.
    if (isDeferVertexMerging()) {
      LOG.debug("Adding deferred vertices");
      vertexMerger.addDeferredVertices(partitionedEdgeGet.getAdditionalVertexKeyData());
      LOG.debug("Fixing edge splits");
      partitionedEdgeGet.fixEdgeSplits(origin, listeners);
      LOG.debug("merging vertices");
      vertexMerger.mergeVertices(origin, listeners, vertexProps);
    }

    onPhaseEntered(listeners, Phase.MERGE_EDGES);
    // The count is read again: deferred vertices added above are edge endpoints too.
    SparkEdgeMerger edgeMerger = createEdgeMerger(vertexMerger.getTotalVertexCount(), partitionedEdgeGet);
    LOG.debug("Edge merger: {}", edgeMerger.getClass().getSimpleName());
    // Merging fills the edge property map and the CSR and key arrays that createGraph later reads
    // from this merger.
    edgeMerger.mergeEdges(origin, listeners, edgeProps);

    return edgeMerger;
  }

  protected SparkPartitionedEdgeGet createPartitionedEdgeGet(VertexKeyMappingBuilder vertexKeyMappingBuilder,
                                                             int numVertices, boolean loadEdgeLabel)
      throws LoaderException {
    return registerResource(new SparkPartitionedEdgeGet(this, edgeStreams.size(), numVertices, loadEdgeLabel,
        isDeferVertexMerging(), vertexKeyMappingBuilder));
  }

  protected SparkEdgeMerger createEdgeMerger(int numVertices, SparkPartitionedEdgeGet partitionedEdgeGet) {
    return registerResource(new SparkEdgeMerger(config, getDataStructureFactory(), numVertices, partitionedEdgeGet));
  }

  protected SparkTableRangeInputStream getVertexInputStream(int partition) throws IOException {
    // The partition index is a list position from 0 to size minus one; an index out of range
    // throws from the list.
    return vertexStreams.get(partition);
  }

  protected SparkTableRangeInputStream getEdgeInputStream(int partition) throws IOException {
    return edgeStreams.get(partition);
  }

  public String getDataSourceVersion() throws LoaderException {
    // No data source version is reported for Spark streams; callers get null.
    return null;
  }

  public void close() throws LoaderException {
    // Releases every getter and merger registered during loading.
    allocatedResources.close();
  }

  public AbstractSparkGraphConfig getSparkGraphConfig() {
    return config;
  }

  public static void onPhaseEntered(List<GraphBuilderListener> listeners, Phase phase) {
    LOG.debug("entering phase " + phase);
    for (GraphBuilderListener listener : listeners) {
      // Listeners receive the enum constant name, for example "LOAD_EDGES".
      listener.onPhaseEntered(phase.name());
    }
  }

  public enum Phase {
    LOAD_VERTICES,
    MERGE_VERTICES,
    LOAD_EDGES,
    MERGE_EDGES,
    STORE_GRAPH,
    CREATE_CSR
  }
}
