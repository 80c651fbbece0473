// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {
  boolean accept(String path);
}
