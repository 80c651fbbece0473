// ATG platform stand-in: a file on disk.
package atg.vfs.file;

import atg.vfs.VirtualFileImpl;
import atg.vfs.VirtualPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalFile extends VirtualFileImpl {
  private final File mFile;

  public LocalFile(LocalFileSystem pFileSystem, VirtualPath pPath) {
    super(pFileSystem, pPath);
    mFile = new File(pFileSystem.getRootDir(), pPath.getPath(File.separator));
  }

  public URL getUrl() {
    try {
      return mFile.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean exists() {
    return mFile.isFile();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(mFile);
  }

  public OutputStream getOutputStream() throws IOException {
    return new FileOutputStream(mFile);
  }

  public boolean canWrite() {
    return mFile.canWrite();
  }

  public boolean isDirectory() {
    return mFile.isDirectory();
  }

  public long lastModified() {
    return mFile.lastModified();
  }

  public void setLastModified(long pTime) throws IOException {
    if (!mFile.setLastModified(pTime)) {
      throw new IOException("Cannot set the time of " + mFile);
    }
  }

  public long length() {
    return mFile.length();
  }

  public String[] list() {
    return mFile.list();
  }
}
