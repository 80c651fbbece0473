// ATG platform stand-in: a hash table with Map's signatures that does not implement java.util.Map.
package atg.core.util;

import java.util.HashMap;

public class UnsynchronizedHashtable {
  private final HashMap<Object, Object> mTable = new HashMap<Object, Object>();

  public Object get(Object pKey) {
    return mTable.get(pKey);
  }

  public Object put(Object pKey, Object pValue) {
    return mTable.put(pKey, pValue);
  }

  public Object remove(Object pKey) {
    return mTable.remove(pKey);
  }

  public boolean containsKey(Object pKey) {
    return mTable.containsKey(pKey);
  }

  public boolean contains(Object pValue) {
    return mTable.containsValue(pValue);
  }

  public int size() {
    return mTable.size();
  }

  public boolean isEmpty() {
    return mTable.isEmpty();
  }

  public void clear() {
    mTable.clear();
  }
}
