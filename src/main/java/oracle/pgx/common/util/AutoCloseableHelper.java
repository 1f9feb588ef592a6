/*
 * Every closeAll overload funnels into closeEach, which closes each non-null element of one
 * iterable and folds all failures into a single exception: the first one, with later ones added to
 * it as suppressed. The multi-list overloads carry that exception across every list before it is
 * thrown. rethrowUnchecked passes a RuntimeException through unchanged and wraps a checked one in
 * IllegalStateException.
 */
package oracle.pgx.common.util;

import java.util.Arrays;

/**
 * Closes many resources at once: every one is closed even when an earlier one fails, null arrays
 * and elements are skipped, and the first failure is thrown at the end.
 */
public final class AutoCloseableHelper {

  private AutoCloseableHelper() {
  }

  public static void closeAll(Iterable<? extends AutoCloseable> resources) {
    rethrowUnchecked(closeEach(resources, null));
  }

  public static void closeAll(MemoryResource... resources) {
    closeAll(Arrays.asList(resources));
  }

  /**
   * A null inner array is skipped, but the failure collected so far is still passed on to the next
   * array, so all arrays are closed before anything is thrown.
   */
  public static void closeAll(MemoryResource[]... resourceArrays) {
    Exception failure = null;
    for (MemoryResource[] resources : resourceArrays) {
      if (resources != null) {
        failure = closeEach(Arrays.asList(resources), failure);
      }
    }
    rethrowUnchecked(failure);
  }

  @SafeVarargs
  public static <E extends Exception> void closeAll(Class<E> exceptionType,
      Iterable<? extends AutoCloseable>... resourceLists) throws E {
    Exception failure = null;
    for (Iterable<? extends AutoCloseable> resources : resourceLists) {
      failure = closeEach(resources, failure);
    }
    // A failure of the requested type is thrown as is, and any other goes through
    // rethrowUnchecked. With IOException.class, for example, an IOException is rethrown unchanged,
    // while some other checked exception becomes an IllegalStateException.
    if (exceptionType.isInstance(failure)) {
      throw exceptionType.cast(failure);
    }
    rethrowUnchecked(failure);
  }

  /**
   * Takes the failure collected so far and returns it, or the first new one, so that several calls
   * can be chained.
   */
  private static Exception closeEach(Iterable<? extends AutoCloseable> resources, Exception failure) {
    for (AutoCloseable resource : resources) {
      try {
        if (resource != null) {
          resource.close();
        }
      } catch (Exception e) {
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    return failure;
  }

  private static void rethrowUnchecked(Exception failure) {
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    }
    if (failure != null) {
      throw new IllegalStateException("could not close a resource", failure);
    }
  }
}
