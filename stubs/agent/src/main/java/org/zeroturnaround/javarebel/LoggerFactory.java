// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
