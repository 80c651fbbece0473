// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a rebel.xml: <classpath><dir name=".."/></classpath> and <web><link target="/.."><dir
 * name=".."/></link></web>. A relative dir resolves against the folder holding the rebel.xml.
 */
public class RebelXmlIntegration {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  /** One source per classpath dir, or null where there is none. */
  public RebelSource[] getRebelClassPathSources(URL rebelXml) {
    List<RebelSource> sources = new ArrayList<>();
    for (Element cp : children(parse(rebelXml), "classpath")) {
      for (Element dir : children(cp, "dir")) {
        sources.add(new RebelSource(dir(rebelXml, dir)));
      }
    }
    return sources.isEmpty() ? null : sources.toArray(new RebelSource[0]);
  }

  /** The web links, target (e.g. "/WEB-INF") to folder, in document order. */
  public Map<String, File> getWebLinks(URL rebelXml) {
    Map<String, File> links = new LinkedHashMap<>();
    for (Element web : children(parse(rebelXml), "web")) {
      for (Element link : children(web, "link")) {
        for (Element dir : children(link, "dir")) {
          links.put(link.getAttribute("target"), dir(rebelXml, dir));
        }
      }
    }
    return links;
  }

  private static File dir(URL rebelXml, Element dir) {
    File f = new File(dir.getAttribute("name"));
    try {
      return f.isAbsolute() || !"file".equals(rebelXml.getProtocol()) ? f
          : new File(rebelXml.toURI()).getParentFile().toPath().resolve(f.getPath()).normalize().toFile();
    } catch (Exception e) {
      throw new IllegalArgumentException(rebelXml.toString(), e);
    }
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> found = new ArrayList<>();
    NodeList nodes = parent == null ? null : parent.getElementsByTagNameNS("*", name);
    for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
      if (nodes.item(i).getParentNode() == parent) found.add((Element) nodes.item(i));
    }
    return found;
  }

  private static Element parse(URL url) {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    try (InputStream in = url.openStream()) {
      return f.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (Exception e) {
      log.error("Cannot read " + url, e);
      return null;
    }
  }
}
