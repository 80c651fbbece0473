// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** premain loads the plug-ins in rebel.plugins; request() is the servlet container's call per request. */
public class Agent {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  private static volatile Instrumentation inst;

  public static void premain(String args, Instrumentation instrumentation) {
    inst = instrumentation;
    instrumentation.addTransformer(IntegrationFactory.getInstance());
    String plugins = System.getProperty("rebel.plugins", "");
    for (String path : plugins.split(File.pathSeparator)) {
      if (!path.trim().isEmpty()) loadPlugin(path.trim());
    }
  }

  private static void loadPlugin(String path) {
    try {
      String name;
      try (JarFile jar = new JarFile(path)) {
        inst.appendToSystemClassLoaderSearch(jar);
        Manifest mf = jar.getManifest();
        name = mf == null ? null : mf.getMainAttributes().getValue("JavaRebel-Plugin");
      }
      if (name == null) throw new IllegalArgumentException("No JavaRebel-Plugin in the manifest of " + path);
      ClassLoader sys = ClassLoader.getSystemClassLoader();
      Plugin plugin = (Plugin) Class.forName(name.trim(), true, sys).getDeclaredConstructor().newInstance();
      ClassResourceSource source = className -> {
        URL url = sys.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : () -> {
          try {
            return url.openConnection().getLastModified();
          } catch (IOException e) {
            return 0;
          }
        };
      };
      if (plugin.checkDependencies(sys, source)) {
        plugin.preinit();
        log.info("Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") activated");
      } else {
        log.info("Plugin '" + plugin.getName() + "' (" + plugin.getId() + ") skipped: its dependencies are missing");
      }
    } catch (Throwable t) {
      log.error("Cannot load the plug-in " + path, t);
    }
  }

  /** One request: checks every reloadable loaded class, then runs the request listeners. */
  public static void request(Object context, Object request, Object response) {
    Instrumentation i = inst;
    if (i != null) {
      Reloader reloader = ReloaderFactory.getInstance();
      for (Class<?> c : i.getAllLoadedClasses()) {
        if (c.getClassLoader() != null && reloader.isReloadableClass(c)) reloader.checkAndReload(c);
      }
    }
    RequestIntegrationFactory.getInstance().request(context, request, response);
  }
}
