// ATG platform stand-in: the request of the application, resolving names through its
// MultiRootNameResolver. The helpers are only set where a scope needs one.
package atg.servlet;

import atg.naming.NameResolver;
import atg.nucleus.MultiRootNameResolver;
import atg.nucleus.Nucleus;

public class DynamoHttpServletRequest implements NameResolver {
  protected MultiRootNameResolver mResolver = new MultiRootNameResolver(Nucleus.getGlobalNucleus());
  protected Object mResolveNameHelper;
  protected MultiRootNameResolver mMultiResolver;
  protected Object mMultiNucleusResolveNameHelper;

  public Object resolveName(String pName) {
    return mResolver.resolveName(pName);
  }
}
