/*
 * Tests build GSA item-descriptor XML with template, start repositories over it, change the XML,
 * and count the reload lines that one agent request logs on standard error. The first test reads
 * real files; the second gives the repository an in-memory VirtualFile whose time is set by hand.
 * Both check that the item descriptor and table objects held from before are updated in place
 * rather than replaced.
 */
package org.zeroturnaround.jrebel.integration.atg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.Table;
import atg.nucleus.Nucleus;
import atg.vfs.VirtualFile;
import atg.xml.XMLFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * A changed GSA repository definition XML reloads the repository in place.
 */
public class RepositoryReloadIT extends TestSupport {

  /**
   * One item descriptor, user, with one table, user_t, whose property elements follow the given
   * names in order. For example, template("id", "email") gives two property elements.
   */
  private static String template(String... properties) {
    StringBuilder xml = new StringBuilder("<gsa-template><item-descriptor name='user'><table name='user_t'>");
    for (String property : properties) {
      xml.append("<property name='").append(property).append("'/>");
    }
    return xml.append("</table></item-descriptor></gsa-template>").toString();
  }

  /**
   * Names come in the order the table reports its descriptors, so assertArrayEquals also checks
   * their order.
   */
  private static String[] names(Table table) {
    GSAPropertyDescriptor[] properties = table.getPropertyDescriptors();
    String[] names = new String[properties.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = properties[i].getName();
    }
    return names;
  }

  /**
   * Captures what one request logs, so reloads can be counted with count.
   */
  private static String requestLog() throws Exception {
    return logOf(() -> {
      request(null, null, null);
      return null;
    });
  }

  @Test
  public void changedDefinitionReloadsEveryRepositoryUsingItOnceKeepingItsObjects() throws Exception {
    File config = folder();
    // Both components name the same definition file, so one change to it must reload each of them.
    String repository = "$class=" + GSARepository.class.getName() + "\ndefinitionFiles=/gsa/users.xml\n";
    write(config, "gsa/Users.properties", repository);
    write(config, "gsa/SameUsers.properties", repository);
    write(config, "gsa/users.xml", template("id", "name", "email"));
    Nucleus nucleus = nucleus(config);
    GSARepository users = (GSARepository) nucleus.resolveName("/gsa/Users");
    nucleus.resolveName("/gsa/SameUsers");
    GSAItemDescriptor user = (GSAItemDescriptor) users.getItemDescriptor("user");
    Table table = user.getTables()[0];
    // A request with nothing changed logs no reload; this is the baseline for the counts below.
    assertEquals(0, count(requestLog(), "Reloading repository"));

    // email becomes phone, and the descriptor and table held from before must show that change.
    write(config, "gsa/users.xml", template("id", "name", "phone"));
    String log = requestLog();

    assertEquals(1, count(log, "Reloading repository '/gsa/Users'"));
    assertEquals(1, count(log, "Reloading repository '/gsa/SameUsers'"));
    assertSame(user, users.getItemDescriptor("user"));
    assertArrayEquals(new Table[] { table }, user.getTables());
    assertArrayEquals(new String[] { "id", "name", "phone" }, names(table));
    assertNull(user.getPropertyDescriptor("email"));
    assertNotNull(user.getPropertyDescriptor("phone"));
    // A further request logs nothing, so the change is acted on only once.
    assertEquals(0, count(requestLog(), "Reloading repository"));
  }

  /** A definition file that is not on disk, as one in memory. */
  static class MemoryFile implements VirtualFile {
    String text;
    /**
     * Starts at 1; the test raises it to 2 to mark a change, since editing text does not move this
     * time.
     */
    long lastModified = 1;

    public String getPath() {
      return "users.xml";
    }

    public boolean exists() {
      return true;
    }

    public long getLastModified() {
      return lastModified;
    }

    public String toExternalForm() {
      return "memory:/users.xml";
    }

    public InputStream getInputStream() {
      return new ByteArrayInputStream(text.getBytes());
    }
  }

  static class MemoryRepository extends GSARepository {
    MemoryRepository(MemoryFile file) {
      // Fills the inherited definition-file field directly with the one in-memory file, with no
      // .properties file involved.
      mDefinitionFiles = new XMLFile[] { new XMLFile(new VirtualFile[] { file }) };
    }
  }

  @Test
  public void fileNotOnDiskIsCheckedByItsTime() throws Exception {
    nucleus(folder());
    MemoryFile file = new MemoryFile();
    file.text = template("id", "email");
    MemoryRepository repository = new MemoryRepository(file);
    // Started directly rather than resolved from the Nucleus.
    repository.doStartService();
    GSAItemDescriptor user = (GSAItemDescriptor) repository.getItemDescriptor("user");

    // The text changes while the time stays 1, and no reload is logged. Once the time moves to 2,
    // exactly one reload is logged.
    file.text = template("id");
    assertEquals(0, count(requestLog(), "Reloading repository"));
    file.lastModified = 2;
    assertEquals(1, count(requestLog(), "Reloading repository"));

    assertNull(user.getPropertyDescriptor("email"));
    assertArrayEquals(new String[] { "id" }, names(user.getTables()[0]));
  }
}
