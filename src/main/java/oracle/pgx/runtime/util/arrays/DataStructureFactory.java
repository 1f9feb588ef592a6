package oracle.pgx.runtime.util.arrays;

import it.unimi.dsi.fastutil.bytes.ByteBigArrayBigList;
import it.unimi.dsi.fastutil.ints.IntBigArrayBigList;
import it.unimi.dsi.fastutil.longs.LongBigArrayBigList;
import it.unimi.dsi.fastutil.objects.ObjectBigArrayBigList;

/**
 * Allocates the growable lists that loading fills: segmented big lists on the Java heap.
 */
public class DataStructureFactory {

  public IntBigArrayBigList newIntList() {
    return new IntBigArrayBigList();
  }

  public LongBigArrayBigList newLongList() {
    return new LongBigArrayBigList();
  }

  public ByteBigArrayBigList newByteList() {
    return new ByteBigArrayBigList();
  }

  public <T> ObjectBigArrayBigList<T> newObjectList() {
    return new ObjectBigArrayBigList<>();
  }
}
