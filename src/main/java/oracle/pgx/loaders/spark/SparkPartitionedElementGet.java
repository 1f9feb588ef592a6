/*
 * Loads one kind of graph element from Spark table range streams into memory, with one reader task
 * per partition, and returns how many elements were loaded. getElements first calls
 * initializeSplits to build the error-handling configs, string pools, property readers and element
 * splits. Then, for each partition, it asks the subclass for a stream, a fresh element split, a
 * parser and a task. All tasks run together through LoaderUtils.batchInvoke, and their sizes are
 * summed. Subclasses supply the four abstract hooks and may resize the property splits by
 * overriding createPropSplits.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.loaders.api.AbstractPartitionedElementGet;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.loaders.api.entity.LoaderElement;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads all {@link LoaderElement}'s from a {@link SparkTableRangeInputStream} in parallel into memory.
 *
 * @param <E>
 *          the type of the {@link LoaderElement}'s
 * @param <Task>
 *          the type of task the loading is parallelized in
 *
 */
public abstract class SparkPartitionedElementGet<E extends LoaderElement, Task extends AbstractReaderTask>
    extends AbstractPartitionedElementGet<Task> {

  private static final Logger LOG = LoggerFactory.getLogger(SparkPartitionedElementGet.class);

  protected final AbstractSparkGraphConfig graphConfig;

  protected final SparkLoader loader;
  /**
   * Number of streams read and tasks created. getElements indexes propSplits from 0 to
   * numPartitions - 1, so createPropSplits must return at least this many rows.
   */
  protected final int numPartitions;


  /**
   * Constructor of {@link SparkPartitionedElementGet}.
   *
   * @param loader
   *          the {@link SparkLoader} that is the parents of this object
   * @param numPartitions
   *          partitioning level
   * @throws LoaderException
   *           if the element reader cannot be set up
   */
  public SparkPartitionedElementGet(SparkLoader loader, int numPartitions) throws LoaderException {
    super(loader.getSparkGraphConfig(), loader.getDataStructureFactory());
    this.loader = loader;
    this.numPartitions = numPartitions;
    graphConfig = loader.getSparkGraphConfig();
  }

  /**
   * Gives one empty row per partition; initializeSplits fills each row afterwards.
   */
  protected PropReadHelper[][] createPropSplits() {
    return new PropReadHelper[numPartitions][];
  }

  /**
   * The order matters: the error-handling configs and string pools are set before
   * createPropReadHelpers runs, because the helpers are built from them. The element splits are
   * created last. createPropReadHelpers is called once per row, so each row gets a separately
   * built helper array.
   */
  protected void initializeSplits() throws LoaderException {
    propSplits = createPropSplits();
    errorHandlingConfigs = PartitionedGetUtils.createErrorHandlingConfigs(graphConfig.getErrorHandling(),
        graphConfig.getFormat(), getNumProperties());
    initStringPools();
    for (int i = 0; i < propSplits.length; i++) {
      propSplits[i] = createPropReadHelpers();
    }
    initializeElementSplits();
  }

  protected final RuntimeConfig getRuntimeConfig() {
    return getSparkLoader().getRuntimeConfig();
  }

  /**
   * Rebuilds all splits on every call through initializeSplits. The single AtomicLong is handed to
   * every task, so they share one running count.
   */
  public final long getElements(TaskContext origin, List<GraphBuilderListener> listeners) throws LoaderException {
    LOG.debug("numPartitions({}) = {}", getEntityType(), numPartitions);
    initializeSplits();
    long startTime = System.nanoTime();

    List<Task> iterTasks = new ArrayList<>(numPartitions);
    AtomicLong elementCount = new AtomicLong(0);

    for (int partition = 0; partition < numPartitions; partition++) {
      try {
        // If a stream cannot be opened, the IOException becomes a LoaderException and none of the
        // tasks built so far are run.
        SparkTableRangeInputStream stream = getDataStreamForPartition(partition);
        // Runs right before the parser and task are created, so the subclass can set up this
        // partition's split before getElementIterTask reads it.
        initializeElementSplit(partition);
        SparkParser parser = getParserFromStream(stream);
        iterTasks.add(
            getElementIterTask(origin, listeners, elementCount, parser, propSplits[partition], partition));
      } catch (IOException e) {
        throw new LoaderException(ErrorMessages.getMessage("CANNOT_READ_SPARK_STREAM"), e);
      }
    }

    // Returns only after the batch has been invoked, and the counts are read after that.
    LoaderUtils.batchInvoke(iterTasks);
    // sum up the elements loaded by all tasks
    loadedElementCount = 0;
    for (int i = 0; i < numPartitions; i++) {
      // The total comes from each task's own size(), not from the shared elementCount.
      loadedElementCount += iterTasks.get(i).size();
    }

    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), getEntityType(), "GET");
    LOG.debug("Loaded {} {}", loadedElementCount, getEntityType());
    return loadedElementCount;
  }

  public final int getNumPartitions() {
    return numPartitions;
  }

  protected final SparkLoader getSparkLoader() {
    return loader;
  }

  protected abstract void initializeElementSplit(int partition);

  protected abstract SparkParser getParserFromStream(SparkTableRangeInputStream stream) throws LoaderException;

  protected abstract Task getElementIterTask(TaskContext origin, List<GraphBuilderListener> listeners,
      AtomicLong elementCount, SparkParser parser, PropReadHelper[] propSplit, int partition);

  protected abstract SparkTableRangeInputStream getDataStreamForPartition(int partition) throws IOException;
}
