/*
 * Static helpers shared by the loaders and storers. They log the time and heap use of a phase at
 * debug level and allocate an empty property of a given type. They run a batch of tasks on the
 * shared thread pool and turn the first failure into the caller's exception type. They also build
 * the parse error of a Spark partition.
 */
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoaderUtils {
  private static final Logger LOG = LoggerFactory.getLogger(LoaderUtils.class);

  private LoaderUtils() {
  }

  public static void logTimeAndMemoryConsumption(long startNanos, long endNanos, EntityType entityType,
      String phase) {
    // The label is the phase and the entity type joined by one space.
    logTimeAndMemoryConsumption(startNanos, endNanos, phase + " " + entityType);
  }

  public static void logTimeAndMemoryConsumption(long startNanos, long endNanos, String phase) {
    Runtime runtime = Runtime.getRuntime();
    // Nanoseconds become milliseconds by integer division by 1_000_000, and bytes become MiB by
    // shifting right by 20. For example, 3_500_000 ns logs as 3 ms. Memory in use is total heap
    // minus free heap.
    LOG.debug("{} took {} ms, {} MiB of memory in use", phase, (endNanos - startNanos) / 1_000_000,
        (runtime.totalMemory() - runtime.freeMemory()) >> 20);
  }

  /**
   * A property of the given type and size in which every element holds the type's default value.
   */
  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory, PropertyType type,
      int dimension, int size, PropReadHelper[][] propSplits, int propIdx) {
    // STRING and RO_STRING_SET get their own property classes, and every other type gets a
    // GmProperty of that type.
    switch (type) {
      case STRING:
        return new GmStringProperty(size);
      case RO_STRING_SET:
        return new GmSetProperty<String>(size);
      default:
        return new GmProperty<>(type, size);
    }
  }

  /**
   * Runs the reader tasks concurrently on the thread pool and waits for all of them. The first
   * failure is thrown, as it is if it is a LoaderException.
   */
  public static void batchInvoke(List<? extends Callable<Void>> tasks) throws LoaderException {
    Throwable failure = invokeAll(tasks);
    if (failure instanceof LoaderException) {
      throw (LoaderException) failure;
    }
    // Any other failure, an InterruptedException included, is wrapped and keeps its cause.
    // String.valueOf turns a null message into "null".
    if (failure != null) {
      throw new LoaderException(String.valueOf(failure.getMessage()), failure);
    }
  }

  /**
   * Runs the writer tasks concurrently on the thread pool and waits for all of them.
   */
  public static void batchInvokeStorer(List<? extends Callable<Void>> tasks) throws StorerException {
    Throwable failure = invokeAll(tasks);
    if (failure instanceof StorerException) {
      throw (StorerException) failure;
    }
    if (failure != null) {
      throw new StorerException(String.valueOf(failure.getMessage()), failure);
    }
  }

  private static Throwable invokeAll(List<? extends Callable<Void>> tasks) {
    try {
      // Futures are checked in task order, so the reported failure is that of the earliest failing
      // task in the list, and later failures are dropped.
      for (Future<Void> result : ThreadPool.get().invokeAll(tasks)) {
        try {
          result.get();
        } catch (ExecutionException e) {
          // Unwraps the task's own exception, so a LoaderException or StorerException thrown in a
          // task reaches the caller unwrapped.
          return e.getCause();
        }
      }
      return null;
    } catch (InterruptedException e) {
      // Catching the interruption cleared the thread's flag; setting it again keeps the
      // interruption visible to callers.
      Thread.currentThread().interrupt();
      return e;
    }
  }

  public static LoaderException createSparkParsingErrorException(String messageKey, int partition,
      GmParseException e) {
    // The message is looked up by key, with the partition and the parse error's message as
    // arguments, and the parse exception is kept as the cause.
    return new LoaderException(ErrorMessages.getMessage(messageKey, partition, e.getMessage()), e);
  }
}
