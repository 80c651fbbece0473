// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.File;

/** A class path folder named by a rebel.xml. */
public class RebelSource {
  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }
}
