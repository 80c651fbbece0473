// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The detected version cut to major.minor. */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {
  private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d+)\\.(\\d+)");
  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String v = detector.detectVersion();
    Matcher m = v == null ? null : MAJOR_MINOR.matcher(v);
    return m != null && m.find() ? m.group(1) + "." + m.group(2) : v;
  }
}
