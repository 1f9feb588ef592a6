/*
 * Base class for a stream that takes in one range of table rows from many remote partitions over
 * TCP and hands the bytes to a local reader. The constructor binds a ServerSocket to the first
 * free port of the given range and connects a pipe pair: bytes written to dataOutStream become
 * readable from dataInputStream. createListeningSocket picks an IPv4 address and builds the
 * DataListener that remote senders use to connect. startPollingThread runs the subclass's poller,
 * whose connections pass through the semaphore-guarded temp lists into the main lists via
 * flushTempStreams. close shuts everything down and logs failures instead of throwing them.
 */
package oracle.pgx.loaders.spark;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Semaphore;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.TwoTablesSparkGraphConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the connection poller through getPoller and the data transfer through flush;
 * the shared socket and stream state lives here.
 */
abstract class SparkTableRangeStream implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(SparkTableRangeStream.class);

    protected TwoTablesSparkGraphConfig sparkGraphConfig;
    protected int iPgxPartition, nPgxTotalPartitions;
    protected int iSparkPartition, nSparkPartitions, nSparkTotalPartitions;

    // Interfaces to SparkDataAgent(consumer)
    protected static int defaultPipeSize = 4096;
    /**
     * Stays null until createListeningSocket finds a matching interface; it carries host, port,
     * creation time and timeout.
     */
    protected DataListener dataListener;
    protected ServerSocket listeningPort;
    protected long listeningSockCreatedTime;
    protected int listeningSockTimeout;
    /**
     * The pipe buffer holds defaultPipeSize bytes (4096), so a write blocks once the reader falls
     * that far behind; the two ends are meant to be used from different threads.
     */
    protected PipedInputStream pipeInStream;
    protected PipedOutputStream pipeOutStream;
    protected DataInputStream dataInputStream;
    protected DataOutputStream dataOutStream;

    /**
     * These five lists are parallel: index i in each refers to the same connection, which
     * closeConnection and removeConnection rely on.
     */
    protected List<Socket> dataSockets;
    protected List<ObjectInputStream> dataInStreams;
    protected List<InputStream> dataInRawStreams;
    protected List<ObjectOutputStream> dataOutStreams;
    protected List<OutputStream> dataOutRawStreams;

    // Data & local streams (the order matters)
    protected Semaphore mutexForTempStreams;
    protected static final int FLUSHING_TERM = 1000;
    protected int flushingCount = 0;

    /**
     * Staging lists for new connections, read and written only while holding mutexForTempStreams.
     */
    protected List<Socket> tempDataSockets;
    protected List<ObjectInputStream> tempDataInStreams;
    protected List<InputStream> tempDataInRawStreams;
    protected List<ObjectOutputStream> tempDataOutStreams;
    protected List<OutputStream> tempDataOutRawStreams;

    /**
     * Both counters start at nSparkTotalPartitions, one for each remote partition expected to
     * connect and to finish.
     */
    protected int numLeftSocketsConnected;
    protected int numLeftSocketsWorked;

    protected GraphTableScheme tableScheme;

    protected Thread listeningPortPoller;

    private String targetInterface;

    protected SparkTableRangeStream(TwoTablesSparkGraphConfig sparkGraphConfig, int iPgxPartition,
            int nPgxTotalPartitions, int iSparkPartition, int nSparkPartitions, int nSparkTotalPartitions,
            String sparkStreamsInterface, Pair<Integer, Integer> sparkStreamsPortRange) throws IOException {

        this.sparkGraphConfig = sparkGraphConfig;
        this.iPgxPartition = iPgxPartition;
        this.nPgxTotalPartitions = nPgxTotalPartitions;
        this.iSparkPartition = iSparkPartition;
        this.nSparkPartitions = nSparkPartitions;
        this.nSparkTotalPartitions = nSparkTotalPartitions;

        pipeInStream = new PipedInputStream(defaultPipeSize);
        pipeOutStream = new PipedOutputStream();
        // Connects the reading end to the writing end; dataOutStream and dataInputStream below
        // wrap the two ends.
        pipeInStream.connect(pipeOutStream);

        dataOutStream = new DataOutputStream(pipeOutStream);
        dataInputStream = new DataInputStream(pipeInStream);

        // Tries each port from first to second inclusive and keeps the first bind that succeeds;
        // for example, with range (5000, 5002) and 5000 busy, 5001 is bound and 5002 is never
        // tried.
        for (int i = sparkStreamsPortRange.getFirst(); i <= sparkStreamsPortRange.getSecond(); i++) {
            try {
                // The second parameter `128 * 32` is just a hint to the System, and there is no guarantee to get an
                // expected number of backlogs. At this moment, it is not a fatal issue.

                // TODO
                //  Gracefully handle cases that sparkStreamsPortRange is too limited, and there is no available port
                listeningPort = new ServerSocket(i, 128 * 32);
                break;
            } catch (IOException e) {
                // Failures on earlier ports are swallowed so the loop can move on; only a failure
                // on the last port raises an error, and the cause is not attached.
                if (i == sparkStreamsPortRange.getSecond()) {
                    throw new IOException("Opening Server Socket Failed");
                }
            }
        }

        dataSockets = new ArrayList<>();
        dataInRawStreams = new ArrayList<>();
        dataOutRawStreams = new ArrayList<>();
        dataInStreams = new ArrayList<>();
        dataOutStreams = new ArrayList<>();

        mutexForTempStreams = new Semaphore(1);

        tempDataSockets = new ArrayList<>();
        tempDataInRawStreams = new ArrayList<>();
        tempDataOutRawStreams = new ArrayList<>();
        tempDataInStreams = new ArrayList<>();
        tempDataOutStreams = new ArrayList<>();

        // Counted down elsewhere as remote partitions connect and finish their work.
        numLeftSocketsConnected = nSparkTotalPartitions;
        numLeftSocketsWorked = nSparkTotalPartitions;

        // A null interface selects the default policy, which takes the first interface in
        // enumeration order that has an IPv4 address.
        targetInterface = sparkStreamsInterface == null ? "__first__" : sparkStreamsInterface;
    }

    public GraphTableScheme getTableScheme() {
        return this.tableScheme;
    }

    public DataListener getDataListener() {
        return dataListener;
    }

    /**
     * The timestamp and timeout recorded here travel inside the DataListener. The method throws
     * SocketException when no interface matches, so callers get either a usable dataListener or an
     * exception.
     */
    protected void createListeningSocket() throws SocketException {
        this.listeningSockCreatedTime = System.currentTimeMillis();
        this.listeningSockTimeout = sparkGraphConfig.getListeningSocketTimeout();

        // Find & Set IP address to send out
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();

            // After the inner loop, inet holds the last address examined; it is used only when
            // usable is true, so it is always the IPv4 address that ended the loop.
            boolean usable = false;
            InetAddress inet = null;

            // A network interface could have multiple IP addresses associated with it
            // filter the ones with only IPv4 addresses
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) {
                inet = ee.nextElement();
                if (inet instanceof Inet4Address) {
                    usable = true;
                    break;
                }
            }

            // If we have used a default policy or we have found an address based on a specified interface,
            // we create the new datalistener object that will be sent to `pgx_reader_agent`
            if (usable && (targetInterface.equals("__first__") || targetInterface.equals(n.getName()) || targetInterface
                    .equals(n.getDisplayName()))) {
                // The advertised port is the one bound in the constructor, so the ServerSocket
                // must exist before this runs.
                dataListener = new DataListener(
                        inet.getHostAddress(),
                        listeningPort.getLocalPort(),
                        listeningSockCreatedTime,
                        listeningSockTimeout);
                if (targetInterface.equals("__first__")) {
                    LOG.info("PGX will communicate via the network interface `{}`", n.getDisplayName());
                    LOG.info("Use the option 'spark_streams_interface=<interface_name>`, if you want use another one.");
                }
                break;
            }
        }
        // Only a successful match assigns dataListener, so null here means no interface fit the
        // policy.
        if (dataListener == null) {
            SocketException se = new SocketException("Cannot find proper interface " + targetInterface + ".");
            LOG.error(se.getMessage() + " set the option 'spark_streams_interface' properly.", se);
            throw se;
        }
    }

    /**
     * Blocks until the semaphore is free, then appends every staged connection to each main list
     * in the same order, keeping the parallel indices aligned, and empties the staging lists.
     */
    protected void flushTempStreams() throws InterruptedException {
        mutexForTempStreams.acquire();

        dataSockets.addAll(tempDataSockets);
        dataInRawStreams.addAll(tempDataInRawStreams);
        dataInStreams.addAll(tempDataInStreams);
        dataOutRawStreams.addAll(tempDataOutRawStreams);
        dataOutStreams.addAll(tempDataOutStreams);

        tempDataSockets.clear();
        tempDataInRawStreams.clear();
        tempDataInStreams.clear();
        tempDataOutRawStreams.clear();
        tempDataOutStreams.clear();

        mutexForTempStreams.release();
    }

    /**
     * Closes the object stream wrappers before their raw streams and the socket, so buffered
     * object output is flushed first. It leaves the entries in the lists; callers use
     * removeConnection with the same index afterwards.
     */
    protected void closeConnection(int index) throws IOException {
        dataOutStreams.get(index).close();
        dataOutRawStreams.get(index).close();
        dataInStreams.get(index).close();
        dataInRawStreams.get(index).close();
        dataSockets.get(index).close();
    }

    /**
     * Removing shifts every later connection down by one index in all five lists.
     */
    protected void removeConnection(int index) {
        dataOutStreams.remove(index);
        dataOutRawStreams.remove(index);
        dataInStreams.remove(index);
        dataInRawStreams.remove(index);
        dataSockets.remove(index);
    }

    /**
     * Counts only connections already moved out of staging by flushTempStreams.
     */
    public int numConnection() {
        return dataSockets.size();
    }

    @Override
    public void close() throws IOException {
        quietlyClose();
    }

    /**
     * Any IOException from closing is logged and not propagated.
     */
    protected void quietlyClose() {
        try {
            closeResources();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * The staging lists are closed under the semaphore so that a concurrent flushTempStreams
     * cannot move them mid-close. If the wait is interrupted, the staging lists are skipped, but
     * the finally block still passes the pipes and all main connections to closeAll.
     */
    private void closeResources() throws IOException {
        try {
            mutexForTempStreams.acquire();
            try {
                AutoCloseableHelper.closeAll(
                        IOException.class,
                        tempDataOutStreams, tempDataOutRawStreams,
                        tempDataInStreams, tempDataInRawStreams,
                        tempDataSockets
                );
            } finally {
                mutexForTempStreams.release();
            }
        } catch (InterruptedException e) {
            LOG.error(e.getMessage(), e);
        } finally {
            AutoCloseableHelper.closeAll(
                    IOException.class,
                    Arrays.asList(pipeInStream, pipeOutStream, dataInputStream, dataOutStream),
                    dataOutStreams, dataOutRawStreams,
                    dataInStreams, dataInRawStreams,
                    dataSockets
            );
        }
    }

    /**
     * The returned Runnable runs on the thread created in startPollingThread.
     */
    protected abstract Runnable getPoller();

    public abstract void flush() throws IOException;

    /**
     * Each call creates and starts a new thread and overwrites listeningPortPoller.
     */
    void startPollingThread() {
        listeningPortPoller = new Thread(this.getPoller());
        listeningPortPoller.start();
    }
}
