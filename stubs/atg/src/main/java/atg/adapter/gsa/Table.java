// ATG platform stand-in: a database table of an item descriptor and the properties stored in it.
package atg.adapter.gsa;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

public class Table {
  Dictionary<String, GSAPropertyDescriptor> mPropertyTable = new Hashtable<String, GSAPropertyDescriptor>();
  GSAPropertyDescriptor[] mProperties = new GSAPropertyDescriptor[0];
  private final String mName;
  private final GSAItemDescriptor mItemDescriptor;
  private String mId;

  public Table(String pName, GSAItemDescriptor pItemDescriptor) {
    mName = pName;
    mItemDescriptor = pItemDescriptor;
  }

  public String getName() {
    return mName;
  }

  public GSAItemDescriptor getItemDescriptor() {
    return mItemDescriptor;
  }

  public GSAPropertyDescriptor[] getPropertyDescriptors() {
    return mProperties;
  }

  public void setId(String pId) {
    mId = pId;
  }

  /**
   * Adds the property to this table and its item descriptor, in place of one of the same name.
   */
  public void addPropertyDescriptor(GSAPropertyDescriptor pDescriptor) {
    synchronized (mPropertyTable) {
      if (mPropertyTable.put(pDescriptor.getName(), pDescriptor) == null) {
        mProperties = Arrays.copyOf(mProperties, mProperties.length + 1);
        mProperties[mProperties.length - 1] = pDescriptor;
      } else {
        for (int i = 0; i < mProperties.length; i++) {
          if (mProperties[i].getName().equals(pDescriptor.getName())) {
            mProperties[i] = pDescriptor;
          }
        }
      }
    }
    mItemDescriptor.addPropertyDescriptor(pDescriptor);
  }

  @Override
  public String toString() {
    return mName + "(id " + mId + ")" + Arrays.toString(mProperties);
  }
}
