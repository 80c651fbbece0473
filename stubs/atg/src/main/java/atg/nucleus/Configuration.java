// ATG platform stand-in: what configures a component.
package atg.nucleus;

import atg.naming.NameResolver;

public abstract class Configuration {
  public abstract void configureService(Object pTarget, NameResolver pResolver, Nucleus pNucleus);
}
