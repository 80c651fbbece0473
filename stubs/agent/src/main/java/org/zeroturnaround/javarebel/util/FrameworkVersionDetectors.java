// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class FrameworkVersionDetectors {
  /** The manifest of the jar or folder that holds the class. */
  public static Manifest manifest(Class<?> c) throws IOException, URISyntaxException {
    CodeSource cs = c.getProtectionDomain().getCodeSource();
    if (cs == null || cs.getLocation() == null) throw new FileNotFoundException("No code source for " + c.getName());
    File f = new File(cs.getLocation().toURI());
    if (f.isDirectory()) {
      try (InputStream in = new FileInputStream(new File(f, "META-INF/MANIFEST.MF"))) {
        return new Manifest(in);
      }
    }
    try (JarFile jar = new JarFile(f)) {
      Manifest manifest = jar.getManifest();
      if (manifest == null) throw new FileNotFoundException("No manifest in " + f);
      return manifest;
    }
  }
}
