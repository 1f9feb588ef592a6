/*
 * Base for Spark stream parsers, holding the graph config and the input stream it reads from;
 * closing the parser closes the stream, and header parsing is rejected.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;

import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.SeparatedParser;
import oracle.pgx.runtime.LoaderException;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SparkParser implements SeparatedParser {

  protected static final Logger LOG = LoggerFactory.getLogger(SparkParser.class);

  protected final SparkTableRangeInputStream stream;
  protected final AbstractSparkGraphConfig config;

  public SparkParser(AbstractSparkGraphConfig config, SparkTableRangeInputStream stream) {
    this.config = config;
    this.stream = stream;
  }

  /**
   * A failure to close the stream is logged as a warning and swallowed rather than rethrown, and a
   * null stream is skipped.
   */
  @Override
  public void close() throws LoaderException {
    try {
      if (stream != null) {
        LOG.debug("closing spark stream");
        stream.close();
      }
    } catch (IOException e) {
      LOG.warn("could not close spark stream", e);
    }
  }

  @Override
  public void parseHeader() throws LoaderException {
    // header parsing is not supported for spark streams
    throw new NotImplementedException("not implemented");
  }

}
