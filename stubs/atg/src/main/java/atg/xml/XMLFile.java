// ATG platform stand-in: one XML file of the config path, as the layers that define it.
package atg.xml;

import atg.vfs.VirtualFile;

public class XMLFile {
  private final VirtualFile[] mSourceFiles;

  public XMLFile(VirtualFile[] pSourceFiles) {
    mSourceFiles = pSourceFiles;
  }

  public VirtualFile[] getSourceFiles() {
    return mSourceFiles;
  }
}
