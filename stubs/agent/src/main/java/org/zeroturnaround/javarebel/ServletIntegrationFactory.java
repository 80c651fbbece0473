// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {
  private static final ServletIntegration INSTANCE = new ServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }
}
