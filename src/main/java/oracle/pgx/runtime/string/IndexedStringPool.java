package oracle.pgx.runtime.string;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one instance of each distinct string, so that a column of repeated strings shares them.
 * Safe for concurrent use.
 */
public class IndexedStringPool {
  private final Map<String, String> strings = new ConcurrentHashMap<>();

  public String intern(String value) {
    String pooled = strings.putIfAbsent(value, value);
    return pooled == null ? value : pooled;
  }
}
