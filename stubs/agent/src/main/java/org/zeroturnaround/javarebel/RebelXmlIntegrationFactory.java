// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegration INSTANCE = new RebelXmlIntegration();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }
}
