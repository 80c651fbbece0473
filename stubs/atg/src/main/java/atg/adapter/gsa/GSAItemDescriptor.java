// ATG platform stand-in: one kind of item of a GSA repository, with its tables and properties.
// It is kept by its repository under its name from the moment it is made.
package atg.adapter.gsa;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GSAItemDescriptor implements RepositoryItemDescriptor {
  private final String mName;
  private final GSARepository mRepository;
  private final GSAItemDescriptor mParentDescriptor;
  private final List<Table> mTables = new ArrayList<Table>();
  private final Map<String, GSAPropertyDescriptor> mPropertyDescriptors = new LinkedHashMap<String, GSAPropertyDescriptor>();

  public GSAItemDescriptor(String pName, GSARepository pRepository, GSAItemDescriptor pParentDescriptor) {
    mName = pName;
    mRepository = pRepository;
    mParentDescriptor = pParentDescriptor;
    pRepository.mItemDescriptors.put(pName, this);
  }

  public String getItemDescriptorName() {
    return mName;
  }

  public GSARepository getRepository() {
    return mRepository;
  }

  public GSAItemDescriptor getParentDescriptor() {
    return mParentDescriptor;
  }

  public Table[] getTables() {
    return mTables.toArray(new Table[0]);
  }

  public void addTable(Table pTable) {
    mTables.add(pTable);
  }

  public GSAPropertyDescriptor getPropertyDescriptor(String pName) {
    return mPropertyDescriptors.get(pName);
  }

  void addPropertyDescriptor(GSAPropertyDescriptor pDescriptor) {
    mPropertyDescriptors.put(pDescriptor.getName(), pDescriptor);
  }

  public void removePropertyDescriptor(String pName) throws RepositoryException {
    if (mPropertyDescriptors.remove(pName) == null) {
      throw new RepositoryException("No property " + pName + " in " + mName);
    }
  }

  @Override
  public String toString() {
    return mName + " tables " + mTables + " properties " + mPropertyDescriptors.keySet();
  }
}
