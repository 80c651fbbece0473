// ATG platform stand-in: one property of a GSA item descriptor.
package atg.adapter.gsa;

public class GSAPropertyDescriptor {
  private final String mName;

  public GSAPropertyDescriptor(String pName) {
    mName = pName;
  }

  public String getName() {
    return mName;
  }

  @Override
  public String toString() {
    return mName;
  }
}
