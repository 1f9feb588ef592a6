/*
 * Stand-in for Spark's executors, the host program that connects to the data listeners which
 * SparkLoaderFacade.prepare returns. Spark itself is not rebuilt: this plays the executors' side
 * of the socket protocol that SparkTableRangeInputStream and SparkTableRangeOutputStream define,
 * one thread per connection, with rows given as CSV text.
 */
package spark.standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.common.types.PropertyType;

public final class SparkStandIn {
  private static final long TUPLE_MARKER = -648992233749558348L;
  private static final long END_OF_TABLE_MARKER = -687991492884005033L;
  private static final int MAX_ROW_SIZE = 1 << 20;

  private static final Executor THREAD_PER_CONNECTION = task -> {
    Thread thread = new Thread(task, "spark-partition");
    thread.setDaemon(true);
    thread.start();
  };

  private SparkStandIn() {
  }

  /**
   * The values of CSV rows (no quoting), each parsed by the types of the scheme's columns. A row
   * that does not fit the scheme throws an IllegalArgumentException that names it.
   */
  public static List<List<Object>> parse(GraphTableScheme scheme, List<String> csvRows) {
    List<List<Object>> rows = new ArrayList<>();
    for (int i = 0; i < csvRows.size(); i++) {
      try {
        rows.add(parseRow(scheme, csvRows.get(i)));
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(scheme.getTableType() + " row " + (i + 1) + " \"" + csvRows.get(i)
            + "\": " + e.getMessage(), e);
      }
    }
    return rows;
  }

  /**
   * Loading: every partition of the table connects to every listener and sends the scheme, its
   * share of the rows (as {@link #parse} returns them) and an end-of-table, then awaits the echo.
   * Row i belongs to partition i % numPartitions. The future completes when every connection is
   * acknowledged.
   */
  public static CompletableFuture<Void> push(List<DataListener> listeners, GraphTableScheme scheme,
      int numPartitions, List<List<Object>> rows) {
    if (listeners.isEmpty()) {
      // a skipped table has no listeners: nothing reads its rows
      return CompletableFuture.completedFuture(null);
    }
    int numConnections = numPartitions * listeners.size();
    List<List<List<Object>>> rowsPerConnection = new ArrayList<>();
    for (int c = 0; c < numConnections; c++) {
      rowsPerConnection.add(new ArrayList<>());
    }
    for (int i = 0; i < rows.size(); i++) {
      int partition = i % numPartitions;
      int listener = (i / numPartitions) % listeners.size();
      rowsPerConnection.get(partition * listeners.size() + listener).add(rows.get(i));
    }
    CompletableFuture<?>[] sends = new CompletableFuture<?>[numConnections];
    for (int c = 0; c < numConnections; c++) {
      DataListener listener = listeners.get(c % listeners.size());
      List<List<Object>> connectionRows = rowsPerConnection.get(c);
      int id = c;
      sends[c] = CompletableFuture.runAsync(() -> send(listener, scheme, connectionRows, id), THREAD_PER_CONNECTION);
    }
    return CompletableFuture.allOf(sends);
  }

  private static void send(DataListener listener, GraphTableScheme scheme, List<List<Object>> rows, int id) {
    try (Socket socket = connect(listener)) {
      // the peer reads our stream header before it writes its own
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      String schemeJson = scheme.toString();
      out.writeInt(schemeJson.length());
      out.writeUTF(schemeJson);
      ByteBuffer buffer = ByteBuffer.allocate(MAX_ROW_SIZE);
      for (List<Object> row : rows) {
        int size = GraphTableTuple.of(scheme, row).toByteArray(buffer);
        out.writeLong(TUPLE_MARKER);
        out.writeInt(size);
        out.write(buffer.array(), 0, size);
      }
      out.writeLong(END_OF_TABLE_MARKER);
      out.writeInt(id);
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      if (in.readLong() != END_OF_TABLE_MARKER || in.readInt() != id) {
        throw new IOException("the end of the table was not acknowledged");
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Storing: every partition of the table connects to every listener and reads the scheme; this
   * returns once all are connected. The future then collects the rows of every connection, each
   * as its column values, until the end-of-table marker or the end of the stream.
   */
  public static CompletableFuture<List<List<Object>>> collect(List<DataListener> listeners, int numPartitions)
      throws IOException {
    List<CompletableFuture<List<List<Object>>>> receives = new ArrayList<>();
    for (int partition = 0; partition < numPartitions; partition++) {
      for (DataListener listener : listeners) {
        Socket socket = connect(listener);
        new ObjectOutputStream(socket.getOutputStream()).flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        in.readInt();
        // the scheme; each row carries its column types
        in.readUTF();
        receives.add(CompletableFuture.supplyAsync(() -> receive(socket, in), THREAD_PER_CONNECTION));
      }
    }
    return CompletableFuture.allOf(receives.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
      List<List<Object>> rows = new ArrayList<>();
      receives.forEach(receive -> rows.addAll(receive.join()));
      return rows;
    });
  }

  private static List<List<Object>> receive(Socket socket, ObjectInputStream in) {
    List<List<Object>> rows = new ArrayList<>();
    try (socket) {
      for (long marker = readMarker(in); marker == TUPLE_MARKER; marker = readMarker(in)) {
        byte[] row = new byte[in.readInt()];
        in.readFully(row);
        rows.add(GraphTableTuple.createTuple(ByteBuffer.wrap(row)).getValues());
      }
      return rows;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static long readMarker(ObjectInputStream in) throws IOException {
    try {
      return in.readLong();
    } catch (EOFException e) {
      return END_OF_TABLE_MARKER;
    }
  }

  private static Socket connect(DataListener listener) throws IOException {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(listener.getHost(), listener.getPort()), listener.getTimeoutMillis());
    return socket;
  }

  private static List<Object> parseRow(GraphTableScheme scheme, String csvRow) {
    String[] fields = csvRow.split(",", -1);
    List<PropertyType> types = scheme.getColumnTypes();
    if (fields.length != types.size()) {
      throw new IllegalArgumentException("expected " + types.size() + " columns, found " + fields.length);
    }
    List<Object> values = new ArrayList<>();
    for (int i = 0; i < fields.length; i++) {
      values.add(parseValue(types.get(i), fields[i]));
    }
    return values;
  }

  private static Object parseValue(PropertyType type, String text) {
    switch (type) {
      case INTEGER:
        return Integer.valueOf(text);
      case LONG:
        return Long.valueOf(text);
      case FLOAT:
        return Float.valueOf(text);
      case DOUBLE:
        return Double.valueOf(text);
      case BOOLEAN:
        return Boolean.valueOf(text);
      case STRING:
        return text;
      case DATE:
        return Date.from(Instant.parse(text));
      case LOCAL_DATE:
        return LocalDate.parse(text);
      case TIME:
        return LocalTime.parse(text);
      case TIMESTAMP:
        return LocalDateTime.parse(text);
      case TIME_WITH_TIMEZONE:
        return OffsetTime.parse(text);
      case TIMESTAMP_WITH_TIMEZONE:
        return OffsetDateTime.parse(text);
      default:
        throw new IllegalArgumentException("unsupported column type " + type);
    }
  }
}
