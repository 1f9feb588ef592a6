/*
 * Serves as the base for tasks that serialize one batch of graph elements, chosen by a vertex id
 * range, into a Spark table output stream. Subclasses implement storeElements and use toVertexKey
 * and writeValue to emit vertex keys and typed property values. call runs storeElements and then
 * closes the stream. On an I/O or storer failure it instead closes the stream quietly and
 * rethrows, wrapping I/O errors in a StorerException.
 */
package oracle.pgx.loaders.spark;

import java.io.IOException;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.concurrent.Callable;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.AbstractSparkGraphConfig;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SparkElementWriterTask implements Callable<Void> {
  private static final Logger LOG = LoggerFactory.getLogger(SparkElementWriterTask.class);
  protected final GmGraph graph;
  protected final SparkTableRangeOutputStream stream;
  protected final int initialVertexId;
  protected final PropertyMap props;
  protected final int batchSize;
  protected final DateFormat dateFormat;
  protected final IdType keyType;
  protected final AbstractSparkGraphConfig config;

  SparkElementWriterTask(
      SparkTableRangeOutputStream stream,
      GmGraph graph,
      AbstractSparkGraphConfig config,
      PropertyMap props,
      int initialVertexId,
      int batchSize,
      DateFormat dateFormat
  ) {
    this.stream = stream;
    this.graph = graph;
    this.props = props;
    this.initialVertexId = initialVertexId;
    this.batchSize = batchSize;
    this.dateFormat = dateFormat;
    // The key type is read once from the graph and decides how subclasses cast and write vertex
    // keys.
    this.keyType = graph.getVertexKeyType();
    this.config = config;
  }

  @Override
  public Void call() throws StorerException {
    try {
      storeElements();
      // The stream is closed only after storeElements succeeds; on failure control skips this and
      // goes to quietlyClose below before the exception propagates.
      stream.close();
    } catch (IOException e) {
      stream.quietlyClose();
      throw new StorerException(ErrorMessages.getMessage("CANNOT_STORE_SPARK_STREAM"), e);
    } catch (StorerException e) {
      stream.quietlyClose();
      throw e;
    }
    return null;
  }

  /**
   * Store the elements of the vertex range [initialVertexId, initialVertexId + batchSize).
   *
   * @throws StorerException if storing fails because of invalid input or potential configuration error
   * @throws IOException     if storing fails because of IO errors
   */
  protected abstract void storeElements() throws StorerException, IOException;

  /**
   * With identity key mapping the internal id itself is the key, boxed as an Integer; otherwise
   * the key is looked up from the graph's vertex key mapping.
   */
  protected final Object toVertexKey(int vertexId) {
    // the key is a String, Long or Integer, depending on keyType
    return graph.isIdentityVertexKeyMapping() ? vertexId : graph.vertexIdToKey(vertexId);
  }

  /**
   * Writes one non-null value in a fixed binary form per property type. A Date is written as epoch
   * milliseconds, a LocalDate as an epoch-day int, a LocalTime as a millisecond-of-day int
   * (01:00:00 becomes 3600000) and a LocalDateTime as milliseconds from the helper. Timezone types
   * go to the stream's dedicated writers, and any other type throws IllegalArgumentException.
   */
  protected final void writeValue(PropertyType type, Object value) throws IOException {
    assert value != null;
    switch (type) {
      case INTEGER:
        stream.writeInt((int) value);
        break;
      case LONG:
        stream.writeLong((long) value);
        break;
      case FLOAT:
        stream.writeFloat((float) value);
        break;
      case DOUBLE:
        stream.writeDouble((double) value);
        break;
      case BOOLEAN:
        stream.writeBoolean((boolean) value);
        break;
      case STRING:
        stream.writeUTF((String) value);
        break;
      case DATE:
        stream.writeLong(((Date) value).getTime());
        break;
      case LOCAL_DATE:
        stream.writeInt((int) ((LocalDate) value).getLong(ChronoField.EPOCH_DAY));
        break;
      case TIME:
        stream.writeInt(((LocalTime) value).get(ChronoField.MILLI_OF_DAY));
        break;
      case TIMESTAMP:
        stream.writeLong(TemporalTypeUtils.getMillisFromTimestamp((LocalDateTime) value));
        break;
      case TIME_WITH_TIMEZONE:
        stream.writeTimeWithTimeZone((OffsetTime) value);
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        stream.writeTimestampWithTimeZone((OffsetDateTime) value);
        break;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }
}
