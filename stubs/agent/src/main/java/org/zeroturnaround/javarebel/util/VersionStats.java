// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/** Logs a framework's version, detected when reported. */
public class VersionStats {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private final String framework;
  private final FrameworkVersionDetector detector;

  public VersionStats(String framework, FrameworkVersionDetector detector) {
    this.framework = framework;
    this.detector = detector;
  }

  public void report() {
    log.info("Framework '{}' version {}", framework, detector.detectVersion());
  }
}
