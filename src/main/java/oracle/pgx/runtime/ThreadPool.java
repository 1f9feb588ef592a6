package oracle.pgx.runtime;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.pgx.config.RuntimeConfig;

/**
 * The process-wide pool of worker threads. Its size is the server setting parallelism.
 */
public final class ThreadPool {
  private static ThreadPool instance;

  private final int parallelism;
  private final ExecutorService executor;

  private ThreadPool(int parallelism) {
    this.parallelism = parallelism;
    this.executor = Executors.newFixedThreadPool(parallelism, task -> {
      Thread thread = new Thread(task, "worker");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Replaces the pool by one of the parallelism that the given server settings name.
   */
  public static synchronized void init(RuntimeConfig config) {
    if (instance != null) {
      instance.executor.shutdown();
    }
    instance = new ThreadPool(config.getParallelism());
  }

  public static synchronized ThreadPool get() {
    if (instance == null) {
      init(new RuntimeConfig(Map.of()));
    }
    return instance;
  }

  public int getParallelism() {
    return parallelism;
  }

  /**
   * Runs the tasks on the pool's threads and waits until all are done.
   */
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
    return executor.invokeAll(tasks);
  }
}
