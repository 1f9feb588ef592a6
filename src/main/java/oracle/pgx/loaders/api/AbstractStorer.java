package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the storers.
 */
public abstract class AbstractStorer implements Storer {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractStorer.class);

  protected final GraphConfig graphConfig;

  protected AbstractStorer(TaskContext origin, GraphConfig graphConfig) {
    this.graphConfig = graphConfig;
  }

  /**
   * The base holds no resources of its own; storers that open some release them here.
   */
  @Override
  public void close() throws StorerException {
    LOG.debug("closing the storer of {}", graphConfig);
  }
}
