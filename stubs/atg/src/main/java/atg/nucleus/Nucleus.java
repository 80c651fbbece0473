// ATG platform stand-in: the component container. A component is made on first use from its
// configuration's $class, configured, and started when it is a GenericService.
package atg.nucleus;

import atg.naming.NameResolver;

import java.util.HashMap;
import java.util.Map;

public class Nucleus implements NameResolver {
  private static volatile Nucleus sGlobalNucleus;

  private final ConfigurationFileSystems mConfigurationFileSystems;
  private final ConfigurationFinder mConfigurationFinder;
  private final Map<String, Object> mComponents = new HashMap<String, Object>();

  public Nucleus(ConfigurationFileSystems pConfigurationFileSystems) {
    mConfigurationFileSystems = pConfigurationFileSystems;
    mConfigurationFinder = new ConfigurationFinder(pConfigurationFileSystems);
    sGlobalNucleus = this;
  }

  public static Nucleus getGlobalNucleus() {
    return sGlobalNucleus;
  }

  public static Nucleus getSystemNucleus() {
    return sGlobalNucleus;
  }

  public static ClassLoader getClassLoader() {
    return Nucleus.class.getClassLoader();
  }

  public ConfigurationFileSystems getConfigurationFileSystems() {
    return mConfigurationFileSystems;
  }

  public ConfigurationFinder getConfigurationFinder() {
    return mConfigurationFinder;
  }

  public synchronized Object resolveName(String pName) {
    Object component = mComponents.get(pName);
    if (component == null) {
      PropertyConfiguration config = mConfigurationFinder.findConfiguration(pName, true, pName, this);
      if (config == null) {
        return null;
      }
      try {
        component = config.getServiceClass().newInstance();
        if (component instanceof GenericService) {
          ((GenericService) component).mName = pName;
          ((GenericService) component).mNucleus = this;
        }
        mComponents.put(pName, component);
        config.configureService(component, this, this);
        if (component instanceof GenericService) {
          ((GenericService) component).doStartService();
        }
      } catch (Exception e) {
        mComponents.remove(pName);
        throw new IllegalStateException("Cannot start component " + pName, e);
      }
    }
    return component;
  }
}
