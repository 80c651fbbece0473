/*
 * Reports the ATG version: detectVersion reads the ATG-Version main attribute from the manifest
 * found for the given class, and VersionStats reports it through a MajorMinorOnlyFrameworkVersion
 * wrapper.
 */
package org.zeroturnaround.jrebel.integration.atg;

import java.io.IOException;
import java.net.URISyntaxException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

public class AtgVersionDetector {

  private static final Logger jrLogger = LoggerFactory.getLogger("ATG");


  public static void detectVersion(final Class<?> clazz) {
    new VersionStats("atg", new MajorMinorOnlyFrameworkVersion(new FrameworkVersionDetector() {
      public String detectVersion() {
        try {
          // An IOException or URISyntaxException while reading the manifest is logged and yields
          // null, so report still runs without a version.
          return FrameworkVersionDetectors.manifest(clazz).getMainAttributes().getValue("ATG-Version");
        } catch (IOException e) {
          jrLogger.error("ATG version detection failed", e);
        } catch (URISyntaxException e) {
          jrLogger.error("ATG version detection failed", e);
        }
        return null;
      }
    })).report();
  }
}
