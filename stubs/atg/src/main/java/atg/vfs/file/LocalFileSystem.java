// ATG platform stand-in: a folder on disk as a file system.
package atg.vfs.file;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystemImpl;
import atg.vfs.VirtualPath;

import java.io.File;

public class LocalFileSystem extends VirtualFileSystemImpl {
  private final File mRootDir;

  public LocalFileSystem(File pRootDir) {
    mRootDir = pRootDir;
  }

  public File getRootDir() {
    return mRootDir;
  }

  @Override
  public VirtualFile getFile(VirtualPath pPath) {
    return new LocalFile(this, pPath);
  }

  @Override
  public String separator() {
    return File.separator;
  }

  @Override
  public String toString() {
    return "LocalFileSystem " + mRootDir;
  }
}
