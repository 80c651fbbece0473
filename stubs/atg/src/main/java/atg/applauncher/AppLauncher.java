// ATG platform stand-in: reads the modules' manifests under the modules' root folder.
package atg.applauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

public class AppLauncher {

  /**
   * For each module, the last first, the entries of a manifest attribute, each made a path.
   */
  public static String[] getReversedFileListAttributeValues(File pRoot, String[] pModules, String pAttribute)
      throws IOException {
    List<String> paths = new ArrayList<String>();
    for (int i = pModules.length - 1; i >= 0; i--) {
      Manifest manifest;
      File moduleDir = new File(pRoot, pModules[i].replace('.', File.separatorChar));
      try (InputStream in = new FileInputStream(new File(moduleDir, "META-INF/MANIFEST.MF"))) {
        manifest = new Manifest(in);
      }
      String value = manifest.getMainAttributes().getValue(pAttribute);
      for (String entry : value == null ? new String[0] : value.trim().split("\\s+")) {
        paths.add(getResourcePath(pRoot, pModules[i], entry));
      }
    }
    return paths.toArray(new String[0]);
  }

  public static String getResourcePath(File pRoot, String pModuleName, String pPath) {
    return new File(new File(pRoot, pModuleName.replace('.', File.separatorChar)), pPath).getAbsolutePath();
  }
}
