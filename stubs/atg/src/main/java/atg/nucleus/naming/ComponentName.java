// ATG platform stand-in: a parsed component name.
package atg.nucleus.naming;

public class ComponentName {
  private final String mName;

  private ComponentName(String pName) {
    mName = pName;
  }

  public static ComponentName getComponentName(String pName) {
    return new ComponentName(pName);
  }

  public String getName() {
    return mName;
  }
}
