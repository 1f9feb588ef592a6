package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the elements of one partition.
 */
public abstract class AbstractReaderTask implements Callable<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractReaderTask.class);

  private final AtomicLong totalCount;
  /** The property names already reported as missing, shared by all tasks of a load. */
  private final Set<String> loggedMissedKeys;
  private long count;

  protected AbstractReaderTask(AtomicLong totalCount, Set<String> loggedMissedKeys) {
    this.totalCount = totalCount;
    this.loggedMissedKeys = loggedMissedKeys;
  }

  /**
   * The number of elements this task loaded.
   */
  public long size() {
    return count;
  }

  protected void onEntityLoaded() {
    count++;
    totalCount.incrementAndGet();
  }

  protected void onDone() {
    LOG.debug("partition done: {} elements, {} loaded in all", count, totalCount.get());
  }

  /**
   * Reports, once per property name, that an element has no value for it.
   */
  protected void reportMissingPropKey(Object elementKey, String propKey) {
    if (loggedMissedKeys.add(propKey)) {
      LOG.warn("element {} has no value for property {}; the default value is used", elementKey, propKey);
    }
  }
}
