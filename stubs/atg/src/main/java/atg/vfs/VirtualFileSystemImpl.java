// ATG platform stand-in: the base of the file systems.
package atg.vfs;

public abstract class VirtualFileSystemImpl implements VirtualFileSystem {
  public VirtualFileSystemImpl() {
  }
}
