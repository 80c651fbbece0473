// ATG platform stand-in: the base of the files; two files are equal when they have the same system and path.
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public abstract class VirtualFileImpl implements VirtualFile {
  protected VirtualFileSystem mFileSystem;
  private final VirtualPath mPath;

  public VirtualFileImpl(VirtualFileSystem pFileSystem, VirtualPath pPath) {
    mFileSystem = pFileSystem;
    mPath = pPath;
  }

  public String getPath() {
    return mPath.getPath("/");
  }

  public boolean exists() {
    return getUrl() != null;
  }

  public String toExternalForm() {
    URL url = getUrl();
    return url == null ? null : url.toExternalForm();
  }

  public long getLastModified() {
    return lastModified();
  }

  public abstract URL getUrl();

  public abstract InputStream getInputStream() throws IOException;

  public abstract OutputStream getOutputStream() throws IOException;

  public abstract boolean canWrite();

  public abstract boolean isDirectory();

  public abstract long lastModified();

  public abstract void setLastModified(long pTime) throws IOException;

  public abstract long length();

  public abstract String[] list();

  @Override
  public boolean equals(Object pOther) {
    return pOther != null && pOther.getClass() == getClass()
        && ((VirtualFileImpl) pOther).mFileSystem == mFileSystem && ((VirtualFileImpl) pOther).getPath().equals(getPath());
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(mFileSystem) * 31 + getPath().hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + getPath() + " (" + toExternalForm() + ")";
  }
}
