// ATG platform stand-in: a file of a virtual file system.
package atg.vfs;

import java.io.IOException;
import java.io.InputStream;

public interface VirtualFile {
  String getPath();

  boolean exists();

  long getLastModified();

  String toExternalForm();

  InputStream getInputStream() throws IOException;
}
