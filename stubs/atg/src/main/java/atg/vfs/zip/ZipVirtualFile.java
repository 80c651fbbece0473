// ATG platform stand-in: an entry of a zip file; only the type is used.
package atg.vfs.zip;

import atg.vfs.VirtualFile;

public abstract class ZipVirtualFile implements VirtualFile {
}
