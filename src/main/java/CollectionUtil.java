/*
 * Holds one static helper that looks up a key's value in a table, removes that value from a list,
 * then removes the key.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class CollectionUtil {

  public static void removeEntry(Object key) {
    Vector valueList = null;
    Hashtable indexTable = null;

    Object valueToRemove = indexTable.get(key);
    valueList.removeElement(valueToRemove);
    indexTable.remove(key);
  }
}
