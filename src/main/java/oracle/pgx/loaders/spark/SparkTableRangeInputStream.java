/*
 * Receives table rows from Spark worker sockets and exposes them to PGX as a DataInput byte
 * stream. The constructor opens the listening socket and only then starts the polling thread. That
 * thread accepts the expected number of worker connections, reads the table scheme each worker
 * sends first, and puts the worker's streams in the temporary lists under mutexForTempStreams. The
 * poller also starts a DataMerger thread that keeps calling readNextRow, which visits connections
 * in turn, decodes tuple or end-of-table frames and acknowledges each end. The merger writes every
 * tuple in flattened form to dataOutStream, while the DataInput methods delegate to
 * dataInputStream.
 */
package oracle.pgx.loaders.spark;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.SecureLineReader;
import oracle.pgx.config.SparkStreamsConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.table.GraphTableEot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkTableRangeInputStream
    extends SparkTableRangeStream
    implements DataInput
{
  private static final Logger LOG = LoggerFactory.getLogger(SparkTableRangeInputStream.class);

  /**
   * Upper bound on the byte size of one incoming tuple frame; a larger declared size is rejected
   * before any buffer is allocated.
   */
  private static final int BYTE_BUFFER_MAX_SIZE = (int)
      SparkStreamsConfig.Field.MAX_ROW_SIZE_IN_BYTES.getDefaultVal();

  /**
   * Index of the connection readNextRow checks next; it is reduced modulo the live connection
   * count before use, because connections are removed as their tables end.
   */
  private int readStreamCursor = 0;
  /**
   * Holds a decoded object between reading it and returning it; readNextRow loops while it is null
   * and resets it to null on return.
   */
  private Serializable nextObject = null;

  /**
   * PGX server socket
   */
  public SparkTableRangeInputStream(
      TwoTablesSparkGraphConfig sparkGraphConfig,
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
    // Must come before startPollingThread, since the poller accepts on listeningPort.
    createListeningSocket();
    startPollingThread();
  }

  protected Runnable getPoller()
  {
    return new DataProcessPoller();
  }

  // ----------------
  // END of methods inherited from SparkTableRangeStream
  // ----------------

  private Object readNextObject(int cursor)
      throws IOException
  {
    // Frame layout: a long marker, then either an int byte count and that many tuple bytes, or an
    // int id for an end-of-table.
    ObjectInputStream stream = dataInStreams.get(cursor);
    final long serialVersion = stream.readLong();

    // marker of a serialized tuple
    if (serialVersion == -648992233749558348L) {
      int size = stream.readInt();
      if (size > BYTE_BUFFER_MAX_SIZE) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("SPARK_LOADER_TOO_BIG_TUPLE_SIZE",
                                                                  BYTE_BUFFER_MAX_SIZE));
      }
      // A negative size makes ByteBuffer.allocate throw IllegalArgumentException.
      ByteBuffer buffer = ByteBuffer.allocate(size);
      int ret, nRead = 0;
      // read may return fewer bytes than asked, so it loops; for size 100, a read of 60 then one
      // of 40 brings nRead to 100. If the stream ends first, the partial tuple is dropped and an
      // end-of-table with id 0 is returned, which readNextRow handles like a sent end marker.
      while (nRead < size) {
        ret = stream.read(buffer.array(), nRead, size - nRead);
        if (ret < 0) {
          return new GraphTableEot(0);
        } else {
          nRead += ret;
        }
      }
      return GraphTableTuple.createTuple(buffer);
    } else if (serialVersion == -687991492884005033L) {
      // marker of the end of a table stream
      return new GraphTableEot(stream.readInt());
    } else {
      // Any other leading long means the stream is out of step with the framing; readNextRow logs
      // this, closes everything and rethrows.
      throw new ClassCastException("Unacceptable object: " + serialVersion);
    }
  }

  private Object readNextRow()
      throws IOException, ClassNotFoundException, InterruptedException
  {
    // Stops once an object is ready or numLeftSocketsWorked reaches zero; while no connection has
    // bytes buffered it keeps spinning instead of blocking.
    while (nextObject == null && numLeftSocketsWorked > 0) {
      // flush buffered streams before stream reading
      while (numConnection() == 0 || flushingCount == FLUSHING_TERM) {
        flushingCount = 0;
        flushTempStreams();
      }
      flushingCount += 1;

      readStreamCursor = readStreamCursor % numConnection();

      InputStream rawInput = dataInRawStreams.get(readStreamCursor);
      ObjectInputStream objInput = dataInStreams.get(readStreamCursor);
      // Only reads when bytes are already buffered, so an idle connection cannot hold up the
      // others.
      if (rawInput.available() > 0 || objInput.available() > 0) {
        try {
          nextObject = (Serializable) readNextObject(readStreamCursor);

          if (nextObject instanceof GraphTableEot) {
            try {
              // acknowledge the end of the table stream
              dataOutStreams.get(readStreamCursor).writeLong(-687991492884005033L);
              dataOutStreams.get(readStreamCursor).writeInt(((GraphTableEot) nextObject).id);
              dataOutStreams.get(readStreamCursor).flush();
              dataOutRawStreams.get(readStreamCursor).flush();
              closeConnection(readStreamCursor);
            } catch (SocketException e) {
              //NOTE: ignoring exception, because all data transferred
              LOG.debug("ignoring exception, because all data transferred");
            } finally {
              numLeftSocketsWorked--;
              LOG.debug("Closing connection: {}, {} left", numLeftSocketsWorked, numConnection());
              // removeConnection shifts later connections down one slot; the continue below skips
              // the cursor increment, so the connection now at this index is checked next.
              removeConnection(readStreamCursor);
            }

            if (numLeftSocketsWorked == 0) {
              LOG.debug("Socket loaded Done");
              return null;
            }
            nextObject = null;
            continue;
          }
        } catch (Exception e) {
          LOG.debug(e.getMessage(), e);
          quietlyClose();
          throw e;
        }
      }
      // Also runs after a tuple is read, so the next call starts at the following connection and
      // rows are taken round-robin.
      readStreamCursor += 1;
    }

    Serializable retObj = nextObject;
    nextObject = null;
    return retObj;
  }

  ///////////////////////////////////////////////////////////////////////////////
  ////////////////////////////// Socket Read Polling ////////////////////////////
  ///////////////////////////////////////////////////////////////////////////////

  private class DataProcessPoller
      implements Runnable
  {
    public void run()
    {
      LOG.debug("DataProcessPoller Start");

      // Started before accepting so rows are merged while further workers are still connecting.
      Thread dataProcessPipeWriter = new Thread(new DataMerger());
      dataProcessPipeWriter.start();

      // Accept sockets
      try {
        // Ends after numLeftSocketsConnected accepts; any failure closes all streams and returns,
        // and the finally block closes the listening socket either way.
        while (true) {
          Socket socket = listeningPort.accept();
          LOG.debug("New SPARK worker has been connected {} <-> {}", socket.getLocalSocketAddress(), socket.getRemoteSocketAddress());
          // register connection info
          addConnection(socket);
          // decrement number of connection which are made to/from the server
          numLeftSocketsConnected--;

          LOG.debug("Connections: {}/{}", nSparkTotalPartitions - numLeftSocketsConnected, nSparkTotalPartitions);
          if (numLeftSocketsConnected == 0) {
            break;
          }
        }
      } catch (Throwable e) {
        LOG.error(e.getMessage(), e);
        quietlyClose();
        return;
      } finally {
        // close the server socket after accept sockets client
        try {
          listeningPort.close();
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
        }
      }
      LOG.debug("end-of-accepting-sockets");

      try {
        // wait for the data merging pipe thread
        dataProcessPipeWriter.join();
      } catch (InterruptedException ex) {
        // interrupted while waiting; finish the poller anyway
      }

      LOG.debug("END of poller");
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
        readTableScheme(objectInputStream);
      } catch (IOException | RuntimeException e) {
        // not registered yet, so no cleanup would close it
        socket.close();
        throw e;
      }

      // The temp lists are shared with the merging thread, so they are changed only while holding
      // the mutex.
      mutexForTempStreams.acquire();
      tempDataSockets.add(socket);
      tempDataInRawStreams.add(inputStream);
      tempDataInStreams.add(objectInputStream);
      tempDataOutRawStreams.add(outputStream);
      tempDataOutStreams.add(objectOutputStream);
      mutexForTempStreams.release();
    }

    private void readTableScheme(ObjectInputStream objectInputStream) throws IOException
    {
      // The length precedes the UTF string on the wire; it is read only to keep the stream
      // aligned.
      objectInputStream.readInt(); // string length, but not used.
      String tableSchemeStr = objectInputStream.readUTF();
      LOG.debug("Table scheme in Json: {}", tableSchemeStr);
      // Each new connection overwrites the shared tableScheme.
      tableScheme = GraphTableScheme.fromJson(tableSchemeStr);
      LOG.debug("Table scheme: {}", tableScheme.toString());
    }

    private class DataMerger
        implements Runnable
    {
      public void run()
      {
        // Closing dataOut when the loop ends also closes the dataOutStream beneath it.
        try (DataOutputStream dataOut = new DataOutputStream(dataOutStream)) {
          LOG.debug("START to read");

          GraphTableTuple nextRow;
          // readNextRow returns null once every connection has ended, which stops the loop;
          // end-of-table objects never reach this cast because readNextRow consumes them itself.
          while ((nextRow = (GraphTableTuple) readNextRow()) != null) {
            nextRow.flat(dataOut);
          }

          LOG.debug("DONE to read");
        } catch (Exception e) {
          // Errors are only logged; the thread then ends with dataOut closed.
          LOG.error(e.getMessage(), e);
        } catch (Throwable t) {
          LOG.error(t.getMessage(), t);
        }
      }
    }
  }

  /**
   * Nothing is buffered on the receiving side, so flush has no work.
   */
  @Override
  public void flush()
  {
    // intentionally does nothing
  }

  ///////////////////////////////////////////////////////////////////////////////
  /////////////// BEGIN of all methods below are for DataInput //////////////////
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the number of bytes available in the input pipe.
   */
  public int avail()
      throws IOException
  {
    return pipeInStream.available();
  }

  public boolean readBoolean()
      throws IOException
  {
    return dataInputStream.readBoolean();
  }

  public byte readByte()
      throws IOException
  {
    return dataInputStream.readByte();
  }

  public char readChar()
      throws IOException
  {
    return dataInputStream.readChar();
  }

  public double readDouble()
      throws IOException
  {
    return dataInputStream.readDouble();
  }

  public float readFloat()
      throws IOException
  {
    return dataInputStream.readFloat();
  }

  public void readFully(byte b[])
      throws IOException
  {
    dataInputStream.readFully(b);
  }

  public void readFully(byte b[], int off, int len)
      throws IOException
  {
    dataInputStream.readFully(b, off, len);
  }

  public int readInt()
      throws IOException
  {
    return dataInputStream.readInt();
  }

  @Deprecated
  public String readLine()
      throws IOException
  {
    return SecureLineReader.readLine(dataInputStream);
  }

  public long readLong()
      throws IOException
  {
    return dataInputStream.readLong();
  }

  public short readShort()
      throws IOException
  {
    return dataInputStream.readShort();
  }

  public int readUnsignedByte()
      throws IOException
  {
    return dataInputStream.readUnsignedByte();
  }

  public int readUnsignedShort()
      throws IOException
  {
    return dataInputStream.readUnsignedShort();
  }

  public String readUTF()
      throws IOException
  {
    return dataInputStream.readUTF();
  }

  public int skipBytes(int n)
      throws IOException
  {
    return dataInputStream.skipBytes(n);
  }
}
