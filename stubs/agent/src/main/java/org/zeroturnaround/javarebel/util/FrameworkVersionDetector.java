// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.util;

public interface FrameworkVersionDetector {
  String detectVersion();
}
