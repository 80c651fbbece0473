/*
 * Each test writes .properties files into a folder, builds a Nucleus over it, edits or adds a
 * file, and sends one request through the agent. It then checks either the live component or the
 * standard-error text captured by logOf. The class-path test writes into the folder holding
 * rebel.xml, which is not in the Nucleus configuration path, and deletes its file in finally.
 */
package org.zeroturnaround.jrebel.integration.atg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import atg.nucleus.Nucleus;

import java.io.File;

import org.junit.Test;

/**
 * A changed .properties file reconfigures its live Nucleus component on the next request.
 */
public class PropertiesReloadIT extends TestSupport {
  /**
   * Shared first line naming the component class; each write appends the properties after it.
   */
  private static final String CLASS = "$class=" + Service.class.getName() + "\n";

  @Test
  public void changedValueIsAppliedToTheLiveComponentOnTheNextRequest() throws Exception {
    File config = folder();
    write(config, "props/Greeter.properties", CLASS + "greeting=Hello\n");
    Nucleus nucleus = nucleus(config);
    Service greeter = (Service) nucleus.resolveName("/props/Greeter");

    write(config, "props/Greeter.properties", CLASS + "greeting=Changed\n");
    request(null, null, null);

    assertEquals("Changed", greeter.greeting);
  }

  public static class Edited extends Service {
  }

  @Test
  public void localFileEditedWithinItsTimeIsReadAgainWhenItsClassReloads() throws Exception {
    File config = folder();
    File file = write(config, "props/Edited.properties", "$class=" + Edited.class.getName() + "\ngreeting=Old\n");
    Edited edited = (Edited) nucleus(config).resolveName("/props/Edited");
    // The edited file gets its old time back below, so the new value can be read only because the
    // class was touched.
    long time = file.lastModified();

    write(config, "props/Edited.properties", "$class=" + Edited.class.getName() + "\ngreeting=New\n");
    // Restoring the time hides the edit from any check that compares the file's time.
    file.setLastModified(time);
    touch(classFile(Edited.class));
    request(null, null, null);

    assertEquals("New", edited.greeting);
  }

  @Test
  public void newFileIsReadAndAppliedOnTheNextRequest() throws Exception {
    File config = folder();
    // The Nucleus is built before the file exists, so the file is new when the request runs.
    nucleus(config);
    write(config, "props/Fresh.properties", CLASS + "greeting=New\n");

    String log = logOf(() -> {
      request(null, null, null);
      return null;
    });

    assertTrue(log, log.contains("Reloading service /props/Fresh due to added/changed config 'props/Fresh.properties'"));
  }

  @Test
  public void fileInTheClassPathFolderIsReloadedThoughItsTimeNeverChanges() throws Exception {
    // The folder that holds rebel.xml on the test class path. Files written here resolve even
    // though only an empty folder is given to the Nucleus.
    File classes = new File(getClass().getResource("/rebel.xml").toURI()).getParentFile();
    Nucleus nucleus = nucleus(folder());
    File file = write(classes, "cp/Classpath.properties", CLASS + "greeting=One\n");
    try {
      request(null, null, null);
      Service service = (Service) nucleus.resolveName("/cp/Classpath");
      assertEquals("One", service.greeting);

      // Rewritten in place; the same Service instance resolved above must show the new value.
      write(classes, "cp/Classpath.properties", CLASS + "greeting=Two\n");
      request(null, null, null);

      assertEquals("Two", service.greeting);
    } finally {
      file.delete();
    }
  }

  @Test
  public void changedGlobalPropertiesIsOnlyWarnedAbout() throws Exception {
    File config = folder();
    nucleus(config);
    write(config, "props/GLOBAL.properties", "greeting=Global\n");

    String log = logOf(() -> {
      request(null, null, null);
      return null;
    });

    // GLOBAL.properties is only warned about: no service reload is logged for it.
    assertTrue(log, log.contains("Reloading 'GLOBAL.properties' is not supported"));
    assertFalse(log, log.contains("Reloading service /props/GLOBAL"));
  }
}
