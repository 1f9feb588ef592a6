/*
 * Turns a sequence of DataOutput column writes into table rows and sends them to Spark worker
 * sockets. Each write goes to dataOutStream and counts as one column; after numColumnsPerTuple
 * writes, readNextRow reads the row back from dataInputStream as a vertex or edge tuple, and
 * writeNextRow serializes it and sends a marker-and-size frame to the next connection in turn. The
 * polling thread accepts workers, sends each the table scheme and registers their streams in
 * temporary lists that waitConnection picks up. Every write first waits on startSignal for the
 * poller to start. A connection gets an end-of-table marker and is closed after writeCountLimit
 * rows, and close() ends the rest.
 */
package oracle.pgx.loaders.spark;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.MutableInteger;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.SparkStreamsConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkTableRangeOutputStream
    extends SparkTableRangeStream
    implements DataOutput, Closeable
{
  private static final Logger LOG = LoggerFactory.getLogger(SparkTableRangeOutputStream.class);

  /**
   * Counted down once by the poller; waitPoller makes every write wait for that.
   */
  private CountDownLatch startSignal;

  private ByteBuffer byteBuffer;
  /**
   * Starting capacity of the serialization buffer, doubled on each overflow.
   */
  private int byteBufferSize = 64 * 1024;
  private static final int BYTE_BUFFER_MAX_SIZE = (int)
      SparkStreamsConfig.Field.MAX_ROW_SIZE_IN_BYTES.getDefaultVal();

  private int writeStreamCursor = 0;
  /**
   * Number of DataOutput calls made for the current row; reset to 0 when the row is sent.
   */
  private int columnIndex = 0;
  private int numColumnsPerTuple;
  /**
   * Rows after which a connection is ended; set through setWriteCountLimit.
   */
  private int writeCountLimit;
  /**
   * Rows sent per connection, kept at the same index as the connection lists: waitConnection
   * appends a zero counter per new connection and writeNextRow removes one together with its
   * connection.
   */
  ArrayList<MutableInteger> streamWriteCounts = new ArrayList<>();


  /**
   * PGX server socket
   */
  public SparkTableRangeOutputStream(
      TwoTablesSparkGraphConfig sparkGraphConfig,
      GraphTableScheme.Type type,
      int iPgxPartition,
      int nPgxTotalPartitions,
      int iSparkPartition,
      int nSparkPartitions,
      int nSparkTotalPartitions,
      String sparkStreamsInterface,
      Pair<Integer, Integer> sparkStreamsPortRange)
      throws IOException
  {
    super(sparkGraphConfig, iPgxPartition, nPgxTotalPartitions, iSparkPartition,
        nSparkPartitions, nSparkTotalPartitions, sparkStreamsInterface, sparkStreamsPortRange);
    byteBuffer = ByteBuffer.allocate(byteBufferSize);
    tableScheme = new GraphTableScheme(type, sparkGraphConfig);
    // Fixes how many DataOutput calls make up one row.
    numColumnsPerTuple = getTableScheme().getNumCols();
    startSignal = new CountDownLatch(1);
    createListeningSocket();
    startPollingThread();
  }

  protected Runnable getPoller()
  {
    return new DataProcessPoller();
  }

  public void flush()
      throws IOException
  {
    // Pushes pending column bytes through so dataInputStream can see them.
    dataOutStream.flush();
    pipeOutStream.flush();

    // Sends every complete row still waiting to be read back before the socket streams are
    // flushed.
    while (dataInputStream.available() > 0 || pipeInStream.available() > 0) {
      GraphTableTuple tuple = readNextRow();
      writeNextRow(tuple);
    }
    for (ObjectOutputStream s : dataOutStreams) {
      s.flush();
    }
  }

  public void close()
      throws IOException
  {
    try {
      flush();
      for (ObjectOutputStream stream : dataOutStreams) {
        // end-of-table marker
        stream.writeLong(-687991492884005033L);
        // The stream's hashCode is sent as the end id.
        stream.writeInt(stream.hashCode());
        stream.flush();
      }
    } finally {
      // Streams are closed even when flushing or writing the markers fails.
      quietlyClose();
    }
  }

  private GraphTableTuple readNextRow()
      throws IOException
  {
    GraphTableTuple tuple;
    // Any type other than a vertex table is read as an edge tuple.
    if (getTableScheme().getTableType() == GraphTableScheme.Type.VERTEX_TABLE) {
      tuple = new GraphVertexTableTuple();
    } else {
      tuple = new GraphEdgeTableTuple();
    }

    // flush pending column data so that the next row can be read
    dataOutStream.flush();
    pipeOutStream.flush();
    try {
      tuple.unflat(dataInputStream, tableScheme);
      return tuple;
    } catch (EOFException e) {
      return null;
    }
  }

  public void setWriteCountLimit(int writeCountLimit)
  {
    // Integer division rounds down, so one is added to make the per-connection limits cover the
    // whole count; 1000 rows over 3 partitions gives each 334, 1002 in all.
    this.writeCountLimit = writeCountLimit / nSparkTotalPartitions + 1;
    LOG.debug("Each connection has to send {}", this.writeCountLimit);
  }

  private void writeNextRow(GraphTableTuple row)
      throws IOException
  {
    int size;

    // wait for at least 1 spark 'acceptSocket' connected
    waitConnection();

    // Retries with a doubled buffer until the row fits, going 64 KiB, 128 KiB and so on; once the
    // doubled size passes BYTE_BUFFER_MAX_SIZE the row is rejected.
    for ( ; ; ) {
      byteBuffer.clear();
      try {
        size = row.toByteArray(byteBuffer);
        break;
      } catch (BufferOverflowException e) {
        doubleByteBuffer();
        if (byteBufferSize > BYTE_BUFFER_MAX_SIZE) {
          throw new PgxSparkRuntimeException(
              ErrorMessages.getMessage("SPARK_LOADER_TOO_BIG_TUPLE_SIZE", BYTE_BUFFER_MAX_SIZE), e);
        }
      }
    }

    // The modulo keeps the cursor in range after connections are removed.
    writeStreamCursor = writeStreamCursor % numConnection();
    // tuple marker
    dataOutStreams.get(writeStreamCursor).writeLong(-648992233749558348L);
    dataOutStreams.get(writeStreamCursor).writeInt(size);
    dataOutStreams.get(writeStreamCursor).write(byteBuffer.array(), 0, size);
    dataOutStreams.get(writeStreamCursor).flush();

    dataOutRawStreams.get(writeStreamCursor).flush();

    // At the limit the connection gets the end marker, is closed, and is dropped together with its
    // counter so the indices stay aligned.
    if (streamWriteCounts.get(writeStreamCursor).incrementAndGet() == writeCountLimit) {
      ObjectOutputStream streamToClose = dataOutStreams.get(writeStreamCursor);
      // end-of-table marker
      streamToClose.writeLong(-687991492884005033L);
      streamToClose.writeInt(streamToClose.hashCode());
      streamToClose.flush();
      closeConnection(writeStreamCursor);
      removeConnection(writeStreamCursor);
      streamWriteCounts.remove(writeStreamCursor);
    }

    writeStreamCursor += 1;
  }

  ///////////////////////////////////////////////////////////////////////////////
  ////////////////////////////// Accept Socket Process //////////////////////////
  ///////////////////////////////////////////////////////////////////////////////

  private class DataProcessPoller
      implements Runnable
  {
    public void run()
    {
      // notify poller is running
      startSignal.countDown();

      // Accept sockets
      try {
        // Stops after numLeftSocketsConnected accepts; other failures close everything and return,
        // and the finally block closes the listening socket in every case.
        while (true) {
          try {
            Socket socket = listeningPort.accept();
            socket.setKeepAlive(true);
            LOG.debug("New SPARK worker has been connected {} <-> {}", socket.getLocalSocketAddress(),
                socket.getRemoteSocketAddress());
            // register connection info
            addConnection(socket);
            // decrement number of connection which are made to/from the server
            numLeftSocketsConnected--;
            LOG.debug("Num Socket Connect Left: {}", numLeftSocketsConnected);
            if (numLeftSocketsConnected == 0) {
              break;
            }
          } catch (SocketTimeoutException e) {
            // An accept timeout is not fatal: accepting goes on until listeningSockTimeout ms have
            // passed since listeningSockCreatedTime.
            long currentTime = System.currentTimeMillis();
            if (currentTime > listeningSockCreatedTime + listeningSockTimeout) {
              LOG.error("Not enough connections from Spark in {} ms", listeningSockTimeout);
              quietlyClose();
              return;
            }
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            quietlyClose();
            return;
          }
        }
      } finally {
        // close the server socket after accept sockets client
        try {
          listeningPort.close();
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
        }
      }

      LOG.debug("end-of-accepting-sockets");
    }
  }

  private void addConnection(Socket socket)
      throws IOException, InterruptedException
  {
    InputStream inputStream = socket.getInputStream();
    OutputStream outputStream = socket.getOutputStream();
    ObjectInputStream objectInputStream;
    ObjectOutputStream objectOutputStream;
    try {
      // The ObjectInputStream constructor blocks until the worker's stream header arrives.
      objectInputStream = new ObjectInputStream(inputStream);
      objectOutputStream = new ObjectOutputStream(outputStream);
      // The scheme is sent before the connection is registered, so it precedes any row frame on
      // this stream.
      writeTableScheme(objectOutputStream);
    } catch (IOException | RuntimeException e) {
      // not registered yet, so no cleanup would close it
      socket.close();
      throw e;
    }

    // The temp lists are shared with the thread that sends rows, so they are changed only under
    // the mutex.
    mutexForTempStreams.acquire();
    tempDataSockets.add(socket);
    tempDataInRawStreams.add(inputStream);
    tempDataInStreams.add(objectInputStream);
    tempDataOutRawStreams.add(outputStream);
    tempDataOutStreams.add(objectOutputStream);
    mutexForTempStreams.release();
  }

  private void writeTableScheme(ObjectOutputStream objectOutputStream) throws IOException
  {
    String schemeStr = tableScheme.toString();
    // The length sent is the string's char count, written before the UTF-encoded scheme.
    objectOutputStream.writeInt(schemeStr.length());
    objectOutputStream.writeUTF(schemeStr);
    objectOutputStream.flush();
    LOG.debug("Table scheme: {}", tableScheme.toString());
  }


  private void waitConnection()
      throws IOException
  {
    // flush buffered streams before stream writing
    while (numConnection() == 0 || flushingCount == FLUSHING_TERM) {
      flushingCount = 0;
      try {
        flushTempStreams();
        while (numConnection() > streamWriteCounts.size()) {
          MutableInteger mutableInteger = new MutableInteger();
          mutableInteger.set(0);
          streamWriteCounts.add(mutableInteger);
        }
      } catch (InterruptedException e) {
        // Interruption reaches callers as an IOException.
        throw new IOException("Interrupt occured");
      }
    }

    flushingCount += 1;
  }

  private void postDataProcess()
      throws IOException
  {
    columnIndex += 1;
    // With a three-column scheme, the third write call completes the row, sends it, and the next
    // row starts again at zero.
    if (columnIndex == numColumnsPerTuple) {
      GraphTableTuple nextRow = readNextRow();
      writeNextRow(nextRow);
      columnIndex = 0;
    }
  }

  private void waitPoller()
  {
    try {
      // Interruption closes all streams and surfaces as a RuntimeException.
      startSignal.await();
    } catch (InterruptedException e) {
      quietlyClose();
      throw new RuntimeException(e);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  /////////////// BEGIN of all methods below are for DataOutput /////////////////
  ///////////////////////////////////////////////////////////////////////////////

  public void write(byte[] b)
      throws IOException
  {
    waitPoller();
    dataOutStream.write(b);
    postDataProcess();
  }

  public void write(byte[] b, int off, int len)
      throws IOException
  {
    waitPoller();
    dataOutStream.write(b, off, len);
    postDataProcess();
  }

  public void write(int b)
      throws IOException
  {
    waitPoller();
    dataOutStream.write(b);
    postDataProcess();
  }

  public void writeBoolean(boolean v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeBoolean(v);
    postDataProcess();
  }

  public void writeByte(int v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeByte(v);
    postDataProcess();
  }

  public void writeBytes(String s)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeBytes(s);
    postDataProcess();
  }

  public void writeChar(int v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeChar(v);
    postDataProcess();
  }

  public void writeChars(String s)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeChars(s);
    postDataProcess();
  }

  public void writeDouble(double v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeDouble(v);
    postDataProcess();
  }

  public void writeFloat(float v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeFloat(v);
    postDataProcess();
  }

  public void writeInt(int v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeInt(v);
    postDataProcess();
  }

  public void writeLong(long v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeLong(v);
    postDataProcess();
  }

  public void writeShort(int v)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeShort(v);
    postDataProcess();
  }

  public void writeUTF(String s)
      throws IOException
  {
    waitPoller();
    dataOutStream.writeUTF(s);
    postDataProcess();
  }

  void writeTimeWithTimeZone(OffsetTime value) throws IOException
  {
    waitPoller();
    // Sent as two ints, millisecond of day and offset in seconds, yet counted as one column; 01:00
    // at +02:00 gives 3600000 and 7200.
    int time = value.toLocalTime().get(ChronoField.MILLI_OF_DAY);
    int zone = value.getOffset().getTotalSeconds();
    dataOutStream.writeInt(time);
    dataOutStream.writeInt(zone);
    postDataProcess();
  }

  /**
   * Writes a timestamp with time zone as epoch milliseconds followed by the zone offset in seconds.
   *
   * @param value
   *    Offset date time
   * @throws IOException
   *    IO exception
   */
  void writeTimestampWithTimeZone(OffsetDateTime value) throws IOException
  {
    waitPoller();
    // Only the local date-time goes into the millis; the offset follows separately, and the pair
    // counts as a single column.
    long timestamp = TemporalTypeUtils.getMillisFromTimestamp(value.toLocalDateTime());
    int zone = value.getOffset().getTotalSeconds();
    dataOutStream.writeLong(timestamp);
    dataOutStream.writeInt(zone);
    postDataProcess();
  }

  private void doubleByteBuffer()
  {
    // The old contents are discarded, which is fine because writeNextRow clears the buffer and
    // serializes the row again.
    byteBufferSize *= 2;
    byteBuffer = ByteBuffer.allocate(byteBufferSize);
  }
}
