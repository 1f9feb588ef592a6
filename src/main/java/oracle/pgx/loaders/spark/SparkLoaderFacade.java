/*
 * Creates Spark-backed loaders and storers in two steps. First, prepare splits the configured
 * vertex and edge Spark worker partitions over a bounded number of streams and opens one input or
 * output stream per slice. It then builds a SparkLoader or SparkStorer around those streams, parks
 * it in a map keyed by the config, and returns the streams' data listeners. A later getLoader or
 * getStorer call with the same config takes the parked object out of the map, so prepare must run
 * first and each prepared object can be fetched only once. Configs that are not
 * TwoTablesSparkGraphConfig are rejected by both getters.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.SparkStreamsConfig;
import oracle.pgx.config.TwoTablesDatastore;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.loaders.AbstractTwoTablesLoaderFacade;
import oracle.pgx.loaders.api.FormatDetector;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A facade over {@link SparkLoader}.
 * Responsible for creating {@link SparkLoader}s and {@link SparkStorer}s from
 * {@link TwoTablesSparkGraphConfig}s.
 */
public class SparkLoaderFacade extends AbstractTwoTablesLoaderFacade {

  private static final Logger LOG = LoggerFactory.getLogger(SparkLoaderFacade.class);

  /**
   * Loaders built by prepare(..., true) that getLoader has not yet claimed; preparing the same
   * config again closes and replaces the entry.
   */
  private final Map<GraphConfig, Loader> preparedLoaders = new HashMap<>();
  /**
   * Storer counterpart of preparedLoaders, filled by prepare(..., false) and drained by getStorer.
   */
  private final Map<GraphConfig, Storer> preparedStorers = new HashMap<>();

  @Override
  protected TwoTablesDatastore getDatastore() {
    return TwoTablesDatastore.SPARK;
  }

  /**
   * Always false, so no GraphLocation is treated as a Spark datastore and Spark graphs are reached
   * through their config instead.
   */
  @Override
  protected boolean matchesDatastoreType(GraphLocation location) {
    return false;
  }

  /**
   * Hands out the loader parked by prepare for this config and removes it, so a second call
   * without a new prepare fails with CANNOT_READ_SPARK_CONFIG_DIRECTLY. The origin and listeners
   * passed here are not used; the loader keeps the context and empty listener list given at
   * prepare time.
   */
  @Override
  public Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig config) {
    if (!(config instanceof TwoTablesSparkGraphConfig)) {
      String errorMessage = ErrorMessages.getMessage("INVALID_DATASTORE",
              config.getClass().getSimpleName(),
              getDatastore());
      throw new IllegalArgumentException(errorMessage);
    }
    final Loader loader = preparedLoaders.remove(config);
    if (loader == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_READ_SPARK_CONFIG_DIRECTLY"));
    }
    return loader;
  }

  /**
   * Same take-once lookup as getLoader, against preparedStorers. A missing entry means
   * prepare(..., false) was not called for this config or its storer was already claimed.
   */
  @Override
  public Storer getStorer(TaskContext origin, GraphConfig config) {
    if (!(config instanceof TwoTablesSparkGraphConfig)) {
      String errorMessage = ErrorMessages.getMessage("INVALID_DATASTORE",
              config.getClass().getSimpleName(),
              getDatastore());
      throw new IllegalArgumentException(errorMessage);
    }
    final Storer storer = preparedStorers.remove(config);
    if (storer == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_WRITE_SPARK_CONFIG_DIRECTLY"));
    }
    return storer;
  }

  /**
   * Returns null because no format is detected from a location for Spark data.
   */
  @Override
  public @Nullable FormatDetector<GraphLocation> getFormatDetector(GraphLocation location) {
    return null;
  }

  /**
   * Prepares the spark streams for loading or storing the graph described by the given config.
   *
   * @param origin
   *   the task/session context
   * @param config
   *   the graph configuration on which to prepare, expect this to be a {@link
   *   TwoTablesSparkGraphConfig}
   * @param prepareForRead
   *   if true prepare for graph ingestion, else prepare for graph storing
   * @return
   *   a {@link Pair} with a list of {@link DataListener} on nodes and a list of {@link DataListener}
   *   on edges
   */
  @Override
  public Pair<List<DataListener>, List<DataListener>> prepare(
          TaskContext origin,
          GraphConfig config,
          boolean prepareForRead)
  {
    TwoTablesSparkGraphConfig sparkGraphConfig = (TwoTablesSparkGraphConfig) config;

    // A skipped table gets zero partitions and zero threads below, and skipping both leaves
    // nothing to load or store, hence the rejection.
    boolean skipNodes = sparkGraphConfig.skipVertexLoading();
    boolean skipEdges = sparkGraphConfig.skipEdgeLoading();

    if (skipEdges && skipNodes) {
      String errorMessage = ErrorMessages.getMessage("ERROR_IN_CONFIG");
      throw new IllegalArgumentException(errorMessage);
    }

    // Thread budget starts at the pool's parallelism and is capped at the total partition count,
    // e.g. a pool of 16 with 3 vertex and 5 edge workers is cut to 8.
    int parallelism = ThreadPool.get().getParallelism();
    int numVertexPartitions = skipNodes ? 0 : sparkGraphConfig.getNumSparkNodeWorkers();
    int numEdgePartitions = skipEdges ? 0 : sparkGraphConfig.getNumSparkEdgeWorkers();

    // we're using one thread per partition
    // the threadpool shouldn't be bigger than needed, otherwise some threads would sit idle
    // because there is no partition to process
    if (numVertexPartitions + numEdgePartitions < parallelism) {
      parallelism = numVertexPartitions + numEdgePartitions;
    }

    assert parallelism >= (skipNodes || skipEdges ? 1 : 2);
    // we need at least 1 thread for the vertex partitions and 1 for the edge partitions
    double scaleFactor = ((double) parallelism) / (numVertexPartitions + numEdgePartitions);
    int vertexParallelism = skipNodes ? 0 : Math.max(1, (int) (numVertexPartitions * scaleFactor));
    int edgeParallelism = skipEdges ? 0 : parallelism - vertexParallelism;

    // Both branches fill two stream lists, vertex first, park the loader or storer built on them,
    // then return their listeners in the same order.
    try {
      if (prepareForRead) {
        List<SparkTableRangeInputStream> vertexStreams = new ArrayList<>();
        List<SparkTableRangeInputStream> edgeStreams = new ArrayList<>();
        addInputStreams(origin, sparkGraphConfig, numVertexPartitions, vertexParallelism, vertexStreams);
        addInputStreams(origin, sparkGraphConfig, numEdgePartitions, edgeParallelism, edgeStreams);
        addPreparedLoader(origin, sparkGraphConfig, vertexStreams, edgeStreams);
        return createListeners(vertexStreams, edgeStreams);
      } else {
        List<SparkTableRangeOutputStream> vertexStreams = new ArrayList<>();
        List<SparkTableRangeOutputStream> edgeStreams = new ArrayList<>();
        addOutputStreams(origin, sparkGraphConfig, numVertexPartitions, vertexParallelism, vertexStreams,
            GraphTableScheme.Type.VERTEX_TABLE);
        addOutputStreams(origin, sparkGraphConfig, numEdgePartitions, edgeParallelism, edgeStreams,
            GraphTableScheme.Type.EDGE_TABLE);
        addPreparedStorer(origin, sparkGraphConfig, vertexStreams, edgeStreams);
        return createListeners(vertexStreams, edgeStreams);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("could not open data listeners", e);
    } catch (LoaderException e) {
      throw new IllegalArgumentException("could not close remaining data listeners", e);
    } catch (StorerException e) {
      throw new IllegalArgumentException("could not close remaining data listeners", e);
    }
  }

  /**
   * Maps each stream to its DataListener, keeping list order so listener i belongs to stream i; a
   * skipped table yields an empty list.
   */
  private Pair<List<DataListener>, List<DataListener>> createListeners(
          List<? extends SparkTableRangeStream> vertexStreams,
          List<? extends SparkTableRangeStream> edgeStreams)
  {
    // convert graph data streams to data listeners
    List<DataListener> vertexListeners = vertexStreams.stream()
        .map(SparkTableRangeStream::getDataListener)
        .collect(Collectors.toList());
    List<DataListener> edgeListeners = edgeStreams.stream()
        .map(SparkTableRangeStream::getDataListener)
        .collect(Collectors.toList());
    return new Pair<>(vertexListeners, edgeListeners);
  }

  /**
   * Creates parallelism output streams that together cover partitions 0 to numPartitions-1 in
   * contiguous ranges, the first numPartitions % parallelism streams taking one extra partition.
   * Example: 10 partitions over 3 streams gives ranges 0-3, 4-6 and 7-9.
   */
  private void addOutputStreams(
          TaskContext origin,
          TwoTablesSparkGraphConfig sparkGraphConfig,
          int numPartitions,
          int parallelism,
          List<SparkTableRangeOutputStream> outputStreams,
          GraphTableScheme.Type tableType) throws IOException
  {
    int partition = 0;
    // a skipped table has no partitions and no streams
    int partitionsPerStream = parallelism > 0 ? numPartitions / parallelism : 0;
    SparkStreamsConfig sparkStreamsConfig = origin.getPgxConfig().getSparkStreamsConfig();
    String sparkStreamsInterface = sparkStreamsConfig.getNetworkInterface();
    if (sparkStreamsInterface == null) {
      // fall back to the interface set in the pgx config
      sparkStreamsInterface = origin.getPgxConfig().getSparkStreamsInterface();
    }
    // The port bounds go unchanged to every stream as a (min, max) pair.
    Pair<Integer, Integer> sparkStreamsPortRange =
        new Pair<>(sparkStreamsConfig.getMinPortRange(), sparkStreamsConfig.getMaxPortRange());

    for (int i = 0; i < parallelism; ++i) {
      // The modulo is reached only when parallelism is positive, since the loop body does not run
      // for a skipped table.
      int range = partitionsPerStream + (i < numPartitions % parallelism ? 1 : 0);
      LOG.debug("stream = {}, parallelism = {}, current partition = {}, range = {}," +
          " num partitions = {}",
          i,
          parallelism,
          partition,
          range,
          numPartitions);

      SparkTableRangeOutputStream stream = new SparkTableRangeOutputStream(sparkGraphConfig,
          tableType,
          i,
          parallelism,
          partition,
          range,
          numPartitions,
          sparkStreamsInterface,
          sparkStreamsPortRange);
      // Advancing by range makes the next stream start right after this one's last partition.
      partition += range;
      outputStreams.add(stream);
    }
  }

  /**
   * Input-side twin of addOutputStreams with the same contiguous range split and network settings,
   * but no table type is given to the streams.
   */
  private void addInputStreams(
          TaskContext origin,
          TwoTablesSparkGraphConfig sparkGraphConfig,
          int numPartitions,
          int parallelism,
          List<SparkTableRangeInputStream> inputStreams) throws IOException
  {
    int partition = 0;
    // a skipped table has no partitions and no streams
    int partitionsPerStream = parallelism > 0 ? numPartitions / parallelism : 0;
    SparkStreamsConfig sparkStreamsConfig = origin.getPgxConfig().getSparkStreamsConfig();
    String sparkStreamsInterface = sparkStreamsConfig.getNetworkInterface();
    if (sparkStreamsInterface == null) {
      // fall back to the interface set in the pgx config
      sparkStreamsInterface = origin.getPgxConfig().getSparkStreamsInterface();
    }
    Pair<Integer, Integer> sparkStreamsPortRange =
        new Pair<>(sparkStreamsConfig.getMinPortRange(), sparkStreamsConfig.getMaxPortRange());

    for (int i = 0; i < parallelism; i++) {
      int range = partitionsPerStream + (i < numPartitions % parallelism ? 1 : 0);
      LOG.debug(
              "stream = {}, parallelism = {}, current partition = {}, range = {}, num partitions = {}",
              i,
              parallelism,
              partition,
              range,
              numPartitions);

      SparkTableRangeInputStream stream = new SparkTableRangeInputStream(sparkGraphConfig,
              i,
              parallelism,
              partition,
              range,
              numPartitions,
              sparkStreamsInterface,
              sparkStreamsPortRange);
      partition += range;
      inputStreams.add(stream);
    }
  }

  /**
   * Parks a new SparkLoader for the config, first closing any loader still parked from an earlier
   * prepare; if that close throws, the new loader is not registered.
   */
  private void addPreparedLoader(
          TaskContext origin,
          TwoTablesSparkGraphConfig sparkGraphConfig,
          List<SparkTableRangeInputStream> vertexStreams,
          List<SparkTableRangeInputStream> edgeStreams) throws LoaderException
  {
    if (preparedLoaders.get(sparkGraphConfig) != null) {
      Loader remainingLoader = preparedLoaders.remove(sparkGraphConfig);
      remainingLoader.close();
    }
    final SparkLoader loader = new SparkLoader(origin,
            Collections.emptyList(),
            sparkGraphConfig,
            vertexStreams,
            edgeStreams);
    preparedLoaders.put(sparkGraphConfig, loader);
  }

  /**
   * Storer counterpart of addPreparedLoader, with the same close-then-replace rule.
   */
  private void addPreparedStorer(
          TaskContext origin,
          TwoTablesSparkGraphConfig sparkGraphConfig,
          List<SparkTableRangeOutputStream> vertexStreams,
          List<SparkTableRangeOutputStream> edgeStreams) throws StorerException
  {
    if (preparedStorers.get(sparkGraphConfig) != null) {
      Storer remainingStorer = preparedStorers.remove(sparkGraphConfig);
      remainingStorer.close();
    }
    final SparkStorer storer = new SparkStorer(origin,
        sparkGraphConfig,
        vertexStreams,
        edgeStreams);
    preparedStorers.put(sparkGraphConfig, storer);
  }

}
