// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import org.zeroturnaround.javarebel.Resource;

public class FileResource implements Resource {
  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public long lastModified() {
    return file.lastModified();
  }

  public String toString() {
    return "FileResource[" + file + "]";
  }
}
