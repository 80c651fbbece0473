// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

/** Web resources remapped by the web links of every rebel.xml the context's class loader sees. */
public class ServletIntegration {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  public URL getResource(RebelServletContext ctx, String path) throws MalformedURLException {
    File f = remap(ctx, path);
    return f != null ? f.toURI().toURL() : ctx.getResource(path);
  }

  public URL getTransparentResource(RebelServletContext ctx, String path) throws MalformedURLException {
    return ctx.getResource(path);
  }

  public String getRealPath(RebelServletContext ctx, String path) {
    File f = remap(ctx, path);
    return f != null ? f.getAbsolutePath() : ctx.getRealPath(path);
  }

  /** The existing file a link maps the path to, or null. */
  private File remap(RebelServletContext ctx, String path) {
    try {
      Enumeration<URL> xmls = ctx.getClassLoader().getResources("rebel.xml");
      while (xmls.hasMoreElements()) {
        for (Map.Entry<String, File> link : RebelXmlIntegrationFactory.getInstance().getWebLinks(xmls.nextElement()).entrySet()) {
          String t = link.getKey();
          if (path.equals(t) || path.startsWith(t + "/")) {
            String rest = path.substring(t.length());
            File f = rest.isEmpty() ? link.getValue() : new File(link.getValue(), rest.substring(1));
            if (f.exists()) return f;
          }
        }
      }
    } catch (Exception e) {
      log.error("Cannot read the rebel.xml web links for " + path, e);
    }
    return null;
  }
}
