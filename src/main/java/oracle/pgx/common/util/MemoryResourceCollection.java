package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.runtime.LoaderException;

/**
 * Collects resources so that they are released together. Closing twice releases them once.
 */
public class MemoryResourceCollection {
  private final List<MemoryResource> resources = new ArrayList<>();

  public synchronized void add(MemoryResource resource) {
    resources.add(resource);
  }

  public synchronized void close() throws LoaderException {
    try {
      AutoCloseableHelper.closeAll(resources);
    } catch (RuntimeException e) {
      throw new LoaderException("could not release loader resources", e);
    } finally {
      resources.clear();
    }
  }
}
