// ATG platform stand-in: finds a component's .properties layers and keeps one configuration a name.
package atg.nucleus;

import atg.vfs.VirtualFile;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationFinder {
  private final ConfigurationFileSystems mFileSystems;
  private final Map<String, PropertyConfiguration> mConfigurations = new HashMap<String, PropertyConfiguration>();

  ConfigurationFinder(ConfigurationFileSystems pFileSystems) {
    mFileSystems = pFileSystems;
  }

  public synchronized PropertyConfiguration findConfiguration(String pName, boolean pUseCache, String pServiceName,
      Nucleus pNucleus) {
    PropertyConfiguration config = pUseCache ? mConfigurations.get(pServiceName) : null;
    if (config == null) {
      VirtualFile[] files = mFileSystems.getFiles(pName + ".properties");
      if (files.length == 0) {
        return null;
      }
      PropertyConfigurationFile[] configFiles = new PropertyConfigurationFile[files.length];
      for (int i = 0; i < files.length; i++) {
        configFiles[i] = new PropertyConfigurationFile(files[i]);
      }
      config = new PropertyConfiguration(pServiceName, configFiles);
      mConfigurations.put(pServiceName, config);
    }
    return config;
  }
}
