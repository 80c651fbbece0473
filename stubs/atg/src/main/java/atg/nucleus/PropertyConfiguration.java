// ATG platform stand-in: a component's configuration from its .properties layers, merged in order.
package atg.nucleus;

import atg.naming.NameResolver;

import java.util.Arrays;
import java.util.Properties;

public class PropertyConfiguration extends Configuration {
  String mServiceName;
  PropertyConfigurationFile[] mFiles;
  SimpleComponentState mCachedState;
  private Properties mProperties;
  private Properties mAbsoluteProperties;

  public PropertyConfiguration(String pServiceName, PropertyConfigurationFile[] pFiles) {
    mServiceName = pServiceName;
    mFiles = pFiles;
  }

  public String getServiceName() {
    return mServiceName;
  }

  public Class<?> getServiceClass() {
    String className = getProperties().getProperty("$class");
    if (className == null) {
      return Object.class;
    }
    try {
      return Class.forName(className.trim(), false, Nucleus.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("No class " + className + " for " + mServiceName, e);
    }
  }

  public synchronized Properties getProperties() {
    if (mProperties == null) {
      mProperties = new Properties();
      mAbsoluteProperties = new Properties();
      for (PropertyConfigurationFile file : mFiles) {
        file.readPropertiesFile();
        file.configureProperties(mProperties, mAbsoluteProperties);
      }
    }
    return mProperties;
  }

  public Properties getAbsoluteProperties() {
    getProperties();
    return mAbsoluteProperties;
  }

  public void configureService(Object pTarget, NameResolver pResolver, Nucleus pNucleus) {
    if (mCachedState == null) {
      mCachedState = new SimpleComponentState(getProperties());
    }
    mCachedState.configure(pTarget, pResolver);
  }

  @Override
  public String toString() {
    return "PropertyConfiguration " + mServiceName + " " + Arrays.toString(mFiles);
  }
}
