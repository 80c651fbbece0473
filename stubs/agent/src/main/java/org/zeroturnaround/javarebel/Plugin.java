// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();
  boolean checkDependencies(ClassLoader cl, ClassResourceSource source);
  String getId();
  String getName();
  String getDescription();
  String getAuthor();
  String getWebsite();
}
