// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells class listeners when a class's .class file changed since the class was first seen: loaded. */
public class Reloader {
  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, Seen> seen = new WeakHashMap<>();
  private final Map<String, Long> loadTimes = new ConcurrentHashMap<>();

  /** A class's .class file (null where it is not a plain file) and the last time recorded. */
  private static class Seen {
    File file;
    long time;
  }

  /** Called as a class loads: a .class file changed after this time is a change. */
  void classLoaded(String className) {
    loadTimes.put(className, System.currentTimeMillis());
  }

  public void addClassReloadListener(ClassEventListener l) {
    listeners.add(l);
  }

  public boolean isReloadableClass(Class<?> c) {
    return c != null && seen(c).file != null;
  }

  /** Fires EVENT_RELOADED, highest priority first, when the .class file is newer than recorded. */
  public boolean checkAndReload(Class<?> c) {
    if (c == null) return false;
    synchronized (seen) {
      Seen s = seen(c);
      long now = s.file == null ? 0 : s.file.lastModified();
      if (now <= s.time) return false;
      s.time = now;
    }
    List<ClassEventListener> ls = new ArrayList<>(listeners);
    ls.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
    for (ClassEventListener l : ls) {
      l.onClassEvent(ClassEventListener.EVENT_RELOADED, c);
    }
    return true;
  }

  private Seen seen(Class<?> c) {
    synchronized (seen) {
      Seen s = seen.get(c);
      if (s == null) {
        seen.put(c, s = new Seen());
        s.file = classFile(c);
        Long loaded = loadTimes.remove(c.getName());
        s.time = s.file == null ? 0 : loaded != null ? loaded : s.file.lastModified();
      }
      return s;
    }
  }

  private static File classFile(Class<?> c) {
    try {
      ClassLoader cl = c.getClassLoader();
      URL u = cl == null ? null : cl.getResource(c.getName().replace('.', '/') + ".class");
      File f = u != null && "file".equals(u.getProtocol()) ? new File(u.toURI()) : null;
      return f != null && f.isFile() ? f : null;
    } catch (Exception e) {
      return null;
    }
  }
}
