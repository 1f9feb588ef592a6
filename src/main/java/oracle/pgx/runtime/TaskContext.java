package oracle.pgx.runtime;

import oracle.pgx.config.RuntimeConfig;

/**
 * The context of a task: the server settings it runs under and whether it was cancelled.
 */
public class TaskContext {
  private final RuntimeConfig pgxConfig;
  private volatile boolean cancelled;

  public TaskContext(RuntimeConfig pgxConfig) {
    this.pgxConfig = pgxConfig;
  }

  public RuntimeConfig getPgxConfig() {
    return pgxConfig;
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
