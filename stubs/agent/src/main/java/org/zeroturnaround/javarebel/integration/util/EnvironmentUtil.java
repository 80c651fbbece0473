// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {
  public static boolean isWindows() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }
}
