// ATG platform stand-in: the config path, one folder a file system; a later one overrides an earlier.
package atg.nucleus;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;
import atg.vfs.file.LocalFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfigurationFileSystems {
  VirtualFileSystem[] mSystems;

  /**
   * With pExistingOnly, the folders of the path that are not on disk are left out.
   */
  public ConfigurationFileSystems(String[] pConfigPath, boolean pExistingOnly) {
    List<VirtualFileSystem> systems = new ArrayList<VirtualFileSystem>();
    for (String folder : pConfigPath) {
      if (!pExistingOnly || new File(folder).isDirectory()) {
        systems.add(new LocalFileSystem(new File(folder)));
      }
    }
    mSystems = systems.toArray(new VirtualFileSystem[0]);
  }

  /**
   * The files at this path, relative to each root, in config path order.
   */
  public VirtualFile[] getFiles(String pPath) {
    List<VirtualFile> files = new ArrayList<VirtualFile>();
    for (VirtualFileSystem system : mSystems) {
      VirtualFile file = system.getFile(new VirtualPath(pPath, "/"));
      if (file.exists()) {
        files.add(file);
      }
    }
    return files.toArray(new VirtualFile[0]);
  }
}
