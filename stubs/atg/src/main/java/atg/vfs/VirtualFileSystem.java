// ATG platform stand-in: a tree of files, such as one folder of the config path.
package atg.vfs;

public interface VirtualFileSystem {
  VirtualFile getFile(VirtualPath pPath);

  String separator();
}
