// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Polls the files under a folder; paths are relative to it, with '/'. */
public class DirWatcher implements Watcher {
  private final File root;
  private final PathFilter filter;
  private Map<String, Long> snapshot;

  private DirWatcher(File root, PathFilter filter) {
    this.root = root;
    this.filter = filter;
    this.snapshot = scan();
  }

  public static Watcher make(File root, PathFilter filter) {
    return new DirWatcher(root, filter);
  }

  public synchronized boolean hasChanged() {
    return !diff(scan()).isEmpty();
  }

  public synchronized Set<String> getPaths() {
    return new HashSet<>(snapshot.keySet());
  }

  public synchronized Set<String> getAddedOrChangedPaths() {
    Map<String, Long> now = scan();
    Set<String> changed = diff(now);
    snapshot = now;
    return changed;
  }

  private Set<String> diff(Map<String, Long> now) {
    Set<String> changed = new HashSet<>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) changed.add(e.getKey());
    }
    return changed;
  }

  private Map<String, Long> scan() {
    Map<String, Long> files = new HashMap<>();
    scan(root, "", files);
    return files;
  }

  private void scan(File dir, String prefix, Map<String, Long> files) {
    File[] list = dir.listFiles();
    for (File f : list == null ? new File[0] : list) {
      String path = prefix + f.getName();
      if (f.isDirectory()) {
        scan(f, path + "/", files);
      } else if (filter == null || filter.accept(path)) {
        files.put(path, f.lastModified());
      }
    }
  }
}
