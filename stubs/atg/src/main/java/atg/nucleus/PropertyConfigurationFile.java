// ATG platform stand-in: one .properties layer, read through a cache kept while the file's time is unchanged.
package atg.nucleus;

import atg.vfs.VirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyConfigurationFile {
  static Map<VirtualFile, CachedProperties> sVirtualFileToPropertiesCache = Collections
      .synchronizedMap(new HashMap<VirtualFile, CachedProperties>());

  private final VirtualFile mFile;
  private Properties mProperties = new Properties();

  public PropertyConfigurationFile(VirtualFile pFile) {
    mFile = pFile;
  }

  public VirtualFile getFile() {
    return mFile;
  }

  void readPropertiesFile() {
    long lastModified = mFile.getLastModified();
    CachedProperties cached = sVirtualFileToPropertiesCache.get(mFile);
    if (cached == null || cached.mLastModified != lastModified) {
      Properties properties = new Properties();
      try (InputStream in = mFile.getInputStream()) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read " + mFile, e);
      }
      cached = new CachedProperties(lastModified, properties);
      sVirtualFileToPropertiesCache.put(mFile, cached);
    }
    mProperties = cached.mProperties;
  }

  /**
   * Puts this file's values into pProperties.
   */
  void configureProperties(Properties pProperties, Properties pAbsoluteProperties) {
    pProperties.putAll(mProperties);
  }

  @Override
  public String toString() {
    return String.valueOf(mFile);
  }

  static class CachedProperties {
    final long mLastModified;
    final Properties mProperties;

    CachedProperties(long pLastModified, Properties pProperties) {
      mLastModified = pLastModified;
      mProperties = pProperties;
    }
  }
}
