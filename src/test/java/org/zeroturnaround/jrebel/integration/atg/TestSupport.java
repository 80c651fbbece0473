package org.zeroturnaround.jrebel.integration.atg;

import atg.nucleus.ConfigurationFileSystems;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.nucleus.logging.LogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.zeroturnaround.javarebel.Agent;

/**
 * What the tests share. They run in the JVM the application would: the agent stand-in has loaded
 * the plug-in jar, so the ATG classes are woven as they load.
 */
public abstract class TestSupport {
  /**
   * A shared clock moves 2000 ms per write, so each file is newer than the one before, even on a
   * file system with coarse time steps.
   */
  private static final AtomicLong TIME = new AtomicLong(System.currentTimeMillis());

  /** A component of the tests: two properties, and log listeners from GenericService. */
  public static class Service extends GenericService {
    public String greeting;
    public int configured;

    public void setGreeting(String greeting) {
      this.greeting = greeting;
      // Counts each configuration of greeting, so tests can see how often a component was
      // configured.
      configured++;
    }
  }

  public static class Listener implements LogListener {
  }

  /** A new folder, kept for the whole run: the plug-in goes on watching what it saw. */
  static File folder() throws IOException {
    // The folder is created under target, relative to the working directory.
    return Files.createTempDirectory(new File("target").toPath(), "it").toFile();
  }

  /** Writes the file with a time later than any file written before. */
  static File write(File root, String path, String text) throws IOException {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    touch(file);
    return file;
  }

  static void touch(File file) {
    file.setLastModified(TIME.addAndGet(2000));
  }

  static File classFile(Class<?> type) throws Exception {
    // The class file is looked up next to its class. For RestReloadIT$Served, the text after the
    // last dot gives "RestReloadIT$Served.class" in that package.
    return new File(type.getResource(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class").toURI());
  }

  static Nucleus nucleus(File... configPath) {
    String[] path = new String[configPath.length];
    for (int i = 0; i < path.length; i++) {
      path[i] = configPath[i].getPath();
    }
    return new Nucleus(new ConfigurationFileSystems(path, true));
  }

  /** One request through the agent, after the throttled checks may run again. */
  static void request(Object context, Object request, Object response) throws InterruptedException {
    // The 600 ms wait lets the throttled checks run again; a request without it may see no change.
    Thread.sleep(600);
    Agent.request(context, request, response);
  }

  /** What the call logs on standard error. */
  static String logOf(Callable<?> call) throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    System.setErr(new PrintStream(log, true));
    try {
      call.call();
    } finally {
      System.setErr(err);
    }
    String text = log.toString("UTF-8");
    // The captured text is echoed to the real standard error, so it still shows in the test
    // output.
    err.print(text);
    return text;
  }

  static int count(String text, String part) {
    // A limit of -1 keeps trailing empty parts, so a match at the end still counts. For example,
    // "aXbX" split on "X" gives 3 parts, a count of 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  /** A servlet object answering with the values under its method names, and its attributes. */
  static <T> T servletObject(Class<T> type, final Map<String, Object> values) {
    // As in Main, hashCode and equals go by identity, and any other method answers the value under
    // its name.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("setAttribute")) {
        values.put((String) args[0], args[1]);
      } else if (name.equals("removeAttribute")) {
        values.remove(args[0]);
      } else if (name.equals("getInitParameter") || name.equals("getAttribute")) {
        return values.get(args[0]);
      } else if (name.equals("hashCode")) {
        return System.identityHashCode(proxy);
      } else if (name.equals("equals")) {
        return proxy == args[0];
      }
      return values.get(name);
    }));
  }
}
