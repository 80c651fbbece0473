package org.zeroturnaround.jrebel.integration.atg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.nucleus.ConfigurationFileSystems;
import atg.nucleus.DynamoEnv;
import atg.nucleus.Nucleus;
import atg.nucleus.servlet.NucleusServlet;
import atg.servlet.pipeline.SecurityServlet;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * The jobs that run as the application starts.
 */
public class StartupIT extends TestSupport {

  /** Run in a fresh JVM: loads the classes named, then serves a request for an unknown host name. */
  public static class Fresh {
    /**
     * Loading each named class makes the agent process it in this child JVM, so any failure shows
     * in the output the caller reads.
     */
    public static void main(String[] names) throws Exception {
      for (String name : names) {
        Class.forName(name);
      }
      Map<String, Object> request = new HashMap<String, Object>();
      request.put("getServerName", "any.host.example");
      // The outcome is printed, not thrown, so the parent test can read it from the output. The
      // response is null because only whether service throws matters.
      try {
        new SecurityServlet().service(servletObject(ServletRequest.class, request), null);
        System.out.println("served");
      } catch (ServletException e) {
        System.out.println("refused");
      }
    }
  }

  /** What a fresh JVM prints, started as the application is with only the options given. */
  private static String java(String... args) throws Exception {
    // The child gets the agent jar and plug-in list from this JVM's agent.jar and rebel.plugins
    // properties; the caller adds the class path and main class.
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar"), "-Drebel.plugins=" + System.getProperty("rebel.plugins")));
    command.addAll(Arrays.asList(args));
    // Standard error is joined to standard output, so the agent's log lines appear in the returned
    // text.
    Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The \A delimiter makes next() return the whole stream as one token, read until the child
    // closes it. Empty output would throw NoSuchElementException.
    String output = new Scanner(java.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    // A nonzero exit code fails the test, with the child's output as the message.
    assertEquals(output, 0, java.waitFor());
    return output;
  }

  @Test
  public void everyRegisteredProcessorWeavesItsClassWithoutFailure() throws Exception {
    // rebel.enable_test_hacks is on here, and each class named after Fresh is loaded in turn in
    // the child.
    String output = java("-cp", System.getProperty("java.class.path"), "-Drebel.enable_test_hacks=true",
        Fresh.class.getName(), "atg.nucleus.PropertyConfiguration", "atg.servlet.pipeline.SecurityServlet",
        "atg.nucleus.ConfigurationFileSystems", "atg.core.util.UnsynchronizedHashtable", "atg.nucleus.SimpleComponentState",
        "atg.nucleus.GenericService", "atg.nucleus.MultiRootNameResolver", "atg.nucleus.servlet.NucleusServlet",
        "atg.service.jaxrs.RestResourceRegistry", "atg.adapter.gsa.GSARepository", "atg.adapter.gsa.xml.TemplateParser",
        "atg.adapter.gsa.Table", "atg.nucleus.DynamoEnv", "atg.applauncher.AppLauncher");
    assertTrue(output, output.contains("(atg_plugin) activated"));
    // Any occurrence of failed in the child's output fails the test, which catches errors raised
    // while a class was processed.
    assertFalse(output, output.contains("failed"));

    // Pairs of a woven class and the interface it must now implement, checked in this JVM, where
    // the same weaving applies.
    String[][] interfaces = { { "atg.nucleus.PropertyConfiguration", JrPropertyConfiguration.class.getName() },
        { "atg.core.util.UnsynchronizedHashtable", Map.class.getName() },
        { "atg.nucleus.GenericService", JrGenericService.class.getName() },
        { "atg.nucleus.MultiRootNameResolver", JrNucleusNameResolver.class.getName() },
        { "atg.service.jaxrs.RestResourceRegistry", JrRestResourceRegistry.class.getName() },
        { "atg.adapter.gsa.GSARepository", JrGSARepository.class.getName() },
        { "atg.adapter.gsa.Table", JrTable.class.getName() } };
    for (String[] pair : interfaces) {
      assertTrue(pair[0], Class.forName(pair[1]).isAssignableFrom(Class.forName(pair[0])));
    }
    // getDeclaredMethod and getDeclaredField throw if the added member is missing, which fails the
    // test without an assert.
    Class.forName("atg.adapter.gsa.xml.TemplateParser").getDeclaredMethod("_createItemDescriptor",
        Class.forName("atg.vfs.VirtualFile"), Class.forName("atg.adapter.gsa.GSARepository"), org.w3c.dom.Element.class);
    Class.forName("atg.nucleus.DynamoEnv").getDeclaredField("jrLog");
    Class.forName("atg.applauncher.AppLauncher").getDeclaredField("jrLog");
    Field systems = ConfigurationFileSystems.class.getDeclaredField("mSystems");
    systems.setAccessible(true);
    // A new ConfigurationFileSystems over an empty path must list the class-path file system
    // first.
    Object[] added = (Object[]) systems.get(new ConfigurationFileSystems(new String[0], true));
    assertTrue(added[0] instanceof RebelClasspathFileSystem);
  }

  @Test
  public void pluginIsNotActivatedWithoutAtgOnTheClassPath() throws Exception {
    // A one-line source file run by the java launcher without the test class path, so the library
    // classes are absent.
    File main = new File(folder(), "Main.java");
    Files.write(main.toPath(), "class Main { public static void main(String[] a) {} }".getBytes("UTF-8"));
    String output = java(main.getPath());
    assertTrue(output, output.contains("'ATG plugin' (atg_plugin) skipped"));
  }

  @Test
  public void nucleusServletReportsTheAtgMajorMinorVersionAndAnUnreadableManifestIsLogged() throws Exception {
    String log = logOf(() -> new NucleusServlet());
    // Either line ending is accepted after the version, so the match does not depend on the
    // platform's line separator.
    assertTrue(log, log.contains("'atg' version 11.3\n") || log.contains("'atg' version 11.3\r"));

    log = logOf(() -> {
      // Given a test class, whose location has no readable version manifest, detection fails and
      // must log that failure.
      AtgVersionDetector.detectVersion(StartupIT.class);
      return null;
    });
    assertTrue(log, log.contains("ATG version detection failed"));
  }

  /**
   * The context class loader sees only rebelXmlFolder and has just the bootstrap loader as parent,
   * so the only rebel.xml it finds is the one written there.
   */
  private static ServletConfig servletConfig(File root, String modules, File rebelXmlFolder) throws Exception {
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("getClassLoader", new URLClassLoader(new URL[] { rebelXmlFolder.toURI().toURL() }, null));
    Map<String, Object> config = new HashMap<String, Object>();
    // Modules are comma-separated, with dots for folder levels, so Shop.Remapped is the
    // Shop/Remapped folder under the root.
    config.put("atg.dynamo.modules", modules);
    config.put("atg.dynamo.root", root.getPath());
    config.put("getServletName", "Nucleus");
    config.put("getServletContext", servletObject(RebelServletContext.class, context));
    return servletObject(ServletConfig.class, config);
  }

  @Test
  public void moduleConfigRemappedByAWebLinkIsReadFromTheLinkedFolder() throws Exception {
    File root = folder();
    File linked = folder();
    File rebelXml = folder();
    for (String module : new String[] { "Shop/Remapped", "Plain" }) {
      // Each module's manifest points its config path at the config folder inside it.
      write(root, module + "/META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nATG-Config-Path: config\n");
      // Slashes become underscores in the file name; for example, Shop/Remapped gives
      // remap/Shop_Remapped.properties.
      write(root, module + "/config/remap/" + module.replace('/', '_') + ".properties",
          "$class=" + Service.class.getName() + "\ngreeting=module\n");
    }
    write(linked, "remap/Shop_Remapped.properties", "$class=" + Service.class.getName() + "\ngreeting=linked\n");
    // The link targets only the Remapped module's config under WEB-INF/ATG-INF, so that module
    // reads from the linked folder while Plain keeps its own.
    write(rebelXml, "rebel.xml", "<application><web><link target='/WEB-INF/ATG-INF/Shop/Remapped/config'><dir name='"
        + linked.getAbsolutePath() + "'/></link></web></application>");

    new NucleusServlet().init(servletConfig(root, "Shop.Remapped,Plain", rebelXml));

    assertEquals("linked", ((Service) Nucleus.getGlobalNucleus().resolveName("/remap/Shop_Remapped")).greeting);
    assertEquals("module", ((Service) Nucleus.getGlobalNucleus().resolveName("/remap/Plain")).greeting);
  }

  @Test
  public void dynamoEnvIsTracedAfterInit() throws Exception {
    // Trace logging makes the DynamoEnv line below appear. It is cleared in finally, so later
    // tests run without it.
    System.setProperty("rebel.log", "trace");
    try {
      final ServletConfig config = servletConfig(folder(), "None", folder());
      String log = logOf(() -> {
        DynamoEnv.init(config);
        return null;
      });
      assertTrue(log, log.contains("DynamoEnv: servlet Nucleus, standalone false"));
    } finally {
      System.clearProperty("rebel.log");
    }
  }

  @Test
  public void securityServletRefusesAnUnknownHostNameWithoutTheTestHacks() throws Exception {
    // The same child as the weaving test but without rebel.enable_test_hacks, so the unknown host
    // name must be refused.
    String output = java("-cp", System.getProperty("java.class.path"), Fresh.class.getName());
    assertTrue(output, output.contains("refused"));
  }

  @Test
  public void securityServletLetsAnyHostNameThroughWithTheTestHacks() throws Exception {
    // Nothing catches here, so a ServletException fails the test; reaching the end means the host
    // name was let through.
    Map<String, Object> request = new HashMap<String, Object>();
    request.put("getServerName", "any.host.example");
    new SecurityServlet().service(servletObject(ServletRequest.class, request), null);
  }
}
