package oracle.pgx.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;

/**
 * One row of a vertex or edge table: a typed value per column.
 *
 * <p>Flat form (flat / unflat): the values one after the other as DataOutput writes them; a date
 * as epoch milliseconds, a local date as an int epoch day, a time as int milliseconds of the day,
 * a timestamp as long epoch milliseconds of the local date time, and the types with time zone as
 * that followed by the int zone offset in seconds.
 *
 * <p>Byte form (toByteArray / createTuple): the table type (byte), the column count (int), then per
 * column its type (byte) and its value in flat form.
 */
public abstract class GraphTableTuple implements Serializable {
  private final ArrayList<PropertyType> types = new ArrayList<>();
  private final ArrayList<Object> values = new ArrayList<>();

  protected abstract GraphTableScheme.Type getTableType();

  private static GraphTableTuple newTuple(GraphTableScheme.Type tableType) {
    return tableType == GraphTableScheme.Type.VERTEX_TABLE ? new GraphVertexTableTuple() : new GraphEdgeTableTuple();
  }

  /**
   * A row of the given table with the given values, one per column.
   */
  public static GraphTableTuple of(GraphTableScheme scheme, List<Object> values) {
    GraphTableTuple tuple = newTuple(scheme.getTableType());
    tuple.types.addAll(scheme.getColumnTypes());
    tuple.values.addAll(values);
    return tuple;
  }

  public List<Object> getValues() {
    return Collections.unmodifiableList(values);
  }

  /**
   * Reads a row from the first {@code buffer.remaining()} bytes that {@link #toByteArray} wrote.
   */
  public static GraphTableTuple createTuple(ByteBuffer buffer) throws IOException {
    DataInputStream in = new DataInputStream(
        new ByteArrayInputStream(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining()));
    GraphTableTuple tuple = newTuple(GraphTableScheme.Type.values()[in.readByte()]);
    int numCols = in.readInt();
    for (int i = 0; i < numCols; i++) {
      PropertyType type = PropertyType.values()[in.readByte()];
      tuple.types.add(type);
      tuple.values.add(readValue(in, type));
    }
    return tuple;
  }

  /**
   * Writes the row from position 0 of the buffer and returns its length in bytes.
   *
   * @throws java.nio.BufferOverflowException if the buffer is too small
   */
  public int toByteArray(ByteBuffer buffer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(getTableType().ordinal());
    out.writeInt(values.size());
    for (int i = 0; i < values.size(); i++) {
      out.writeByte(types.get(i).ordinal());
      writeValue(out, types.get(i), values.get(i));
    }
    buffer.position(0);
    buffer.put(bytes.toByteArray());
    return bytes.size();
  }

  public void flat(DataOutputStream out) throws IOException {
    for (int i = 0; i < values.size(); i++) {
      writeValue(out, types.get(i), values.get(i));
    }
  }

  /**
   * Reads one row in flat form, with the columns of the scheme.
   *
   * @throws java.io.EOFException if the input ends first
   */
  public void unflat(DataInputStream in, GraphTableScheme scheme) throws IOException {
    types.clear();
    values.clear();
    for (PropertyType type : scheme.getColumnTypes()) {
      types.add(type);
      values.add(readValue(in, type));
    }
  }

  private static Object readValue(DataInput in, PropertyType type) throws IOException {
    switch (type) {
      case INTEGER:
        return in.readInt();
      case LONG:
        return in.readLong();
      case FLOAT:
        return in.readFloat();
      case DOUBLE:
        return in.readDouble();
      case BOOLEAN:
        return in.readBoolean();
      case STRING:
        return in.readUTF();
      case DATE:
        return new Date(in.readLong());
      case LOCAL_DATE:
        return TemporalTypeUtils.parseLocalDate(in.readInt());
      case TIME:
        return TemporalTypeUtils.parseTimeFromMillis(in.readInt());
      case TIMESTAMP:
        return TemporalTypeUtils.parseTimestamp(in.readLong());
      case TIME_WITH_TIMEZONE:
        return TemporalTypeUtils.parseTimeWithTimezone(in.readInt(), in.readInt());
      case TIMESTAMP_WITH_TIMEZONE:
        return TemporalTypeUtils.parseTimestampWithTimezone(in.readLong(), in.readInt());
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }

  private static void writeValue(DataOutput out, PropertyType type, Object value) throws IOException {
    switch (type) {
      case INTEGER:
        out.writeInt((Integer) value);
        break;
      case LONG:
        out.writeLong((Long) value);
        break;
      case FLOAT:
        out.writeFloat((Float) value);
        break;
      case DOUBLE:
        out.writeDouble((Double) value);
        break;
      case BOOLEAN:
        out.writeBoolean((Boolean) value);
        break;
      case STRING:
        out.writeUTF((String) value);
        break;
      case DATE:
        out.writeLong(((Date) value).getTime());
        break;
      case LOCAL_DATE:
        out.writeInt((int) ((LocalDate) value).toEpochDay());
        break;
      case TIME:
        out.writeInt(((LocalTime) value).get(ChronoField.MILLI_OF_DAY));
        break;
      case TIMESTAMP:
        out.writeLong(TemporalTypeUtils.getMillisFromTimestamp((LocalDateTime) value));
        break;
      case TIME_WITH_TIMEZONE:
        out.writeInt(((OffsetTime) value).toLocalTime().get(ChronoField.MILLI_OF_DAY));
        out.writeInt(((OffsetTime) value).getOffset().getTotalSeconds());
        break;
      case TIMESTAMP_WITH_TIMEZONE:
        out.writeLong(TemporalTypeUtils.getMillisFromTimestamp(((OffsetDateTime) value).toLocalDateTime()));
        out.writeInt(((OffsetDateTime) value).getOffset().getTotalSeconds());
        break;
      default:
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNSUPPORTED_PROPERTY_TYPE", type));
    }
  }
}
