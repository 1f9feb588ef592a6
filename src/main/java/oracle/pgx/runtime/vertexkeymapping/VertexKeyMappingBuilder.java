package oracle.pgx.runtime.vertexkeymapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;

/**
 * Gives each vertex key an id: 0, 1, 2, ... in the order the keys are first added. Lookups may
 * run concurrently as long as no key is added.
 */
public class VertexKeyMappingBuilder implements MemoryResource {
  private final IdType idType;
  private final Map<Object, Integer> ids = new HashMap<>();
  private final List<Object> keys = new ArrayList<>();

  public VertexKeyMappingBuilder(IdType idType) {
    this.idType = idType;
  }

  /**
   * Returns the id of the key, adding the key first if it is new.
   */
  public int addNodeKey(Object key) {
    Integer id = ids.putIfAbsent(key, keys.size());
    if (id != null) {
      return id;
    }
    keys.add(key);
    return keys.size() - 1;
  }

  /**
   * Returns the id of the key, or -1 if it is unknown.
   */
  public int keyToIntId(Object key) {
    return ids.getOrDefault(key, -1);
  }

  public int getKeyCount() {
    return keys.size();
  }

  public IdType getIdType() {
    return idType;
  }

  /**
   * The keys by id.
   */
  public Object[] toKeyArray() {
    return keys.toArray();
  }

  @Override
  public void close() {
    ids.clear();
    keys.clear();
  }
}
