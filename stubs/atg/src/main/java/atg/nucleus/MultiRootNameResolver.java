// ATG platform stand-in: the name resolver of a Dynamo request, rooted at the global scope.
package atg.nucleus;

import atg.naming.NameResolver;
import atg.nucleus.naming.ComponentName;

public class MultiRootNameResolver implements NameResolver {
  protected Nucleus mGlobalScope;

  public MultiRootNameResolver(Nucleus pGlobalScope) {
    mGlobalScope = pGlobalScope;
  }

  public Object resolveName(String pName) {
    return mGlobalScope.resolveName(pName);
  }

  public ParsedComponentName getParsedComponentName(ComponentName pName, Nucleus pScope) {
    return new ParsedComponentName(pName, pScope);
  }

  public static class ParsedComponentName {
    private final ComponentName mName;
    private final Nucleus mScope;

    ParsedComponentName(ComponentName pName, Nucleus pScope) {
      mName = pName;
      mScope = pScope;
    }

    public Configuration getConfiguration() {
      return mScope.getConfigurationFinder().findConfiguration(mName.getName(), true, mName.getName(), mScope);
    }
  }
}
