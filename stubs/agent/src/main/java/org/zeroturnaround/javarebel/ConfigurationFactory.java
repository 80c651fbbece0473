// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

/** Reads switches from system properties; the factory is also the configuration. */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean def) {
    String v = System.getProperty(key);
    return v == null ? def : Boolean.parseBoolean(v.trim());
  }
}
