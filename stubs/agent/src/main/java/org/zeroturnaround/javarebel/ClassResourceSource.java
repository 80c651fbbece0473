// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  Resource getClassResource(String className);
}
