package oracle.pgx.api;

import java.io.Serializable;

/**
 * Where a Spark worker connects to exchange one table range: the address and port of a listening
 * socket and how long it waits for connections.
 */
public class DataListener implements Serializable {
  private final String host;
  private final int port;
  private final int timeoutMillis;

  public DataListener(String host, int port, long createdMillis, int timeoutMillis) {
    this.host = host;
    this.port = port;
    this.timeoutMillis = timeoutMillis;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public int getTimeoutMillis() {
    return timeoutMillis;
  }
}
