// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.watcher;

import java.util.Set;

public interface Watcher {
  boolean hasChanged();

  Set<String> getPaths();

  Set<String> getAddedOrChangedPaths();
}
