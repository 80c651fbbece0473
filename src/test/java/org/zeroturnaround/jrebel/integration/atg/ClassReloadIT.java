/*
 * Each test builds a Nucleus over a new config folder, resolves components, then changes them by
 * hand or plants stale cache entries. It then touches a class file or rewrites a .properties file,
 * passes one request through the agent, and asserts what the components and caches hold
 * afterwards. staticMap reads and writes the library's static maps by reflection, so these checks
 * depend on those field names. The two Dynamo-request tests check that a request already current
 * is used and kept. They also check that a request made for the reload is removed from the servlet
 * request's attributes and from the current-request slot.
 */
package org.zeroturnaround.jrebel.integration.atg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import atg.core.util.BeanUtils;
import atg.nucleus.Nucleus;
import atg.nucleus.SimpleComponentState;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;

/**
 * A reloaded class reconfigures every Nucleus component made from it on the next request.
 */
public class ClassReloadIT extends TestSupport {

  /**
   * A separate subclass of Service, so touching its class file concerns only the components
   * declared with it in the first test.
   */
  public static class Reloaded extends Service {
  }

  /**
   * Kept apart from Reloaded, so the request tests touch a class that no component of the first
   * test uses.
   */
  public static class Requested extends Service {
  }

  /** Records the names that resolve through it. */
  public static class RecordingRequest extends DynamoHttpServletRequest {
    /**
     * Every name passed to resolveName, in call order and with duplicates, so the test can see
     * that the reload resolved /cls/Requested through this request.
     */
    final List<String> resolved = new ArrayList<String>();

    @Override
    public Object resolveName(String name) {
      // Recorded before delegating, so a name is listed even if resolving it throws.
      resolved.add(name);
      return super.resolveName(name);
    }
  }

  /**
   * Field.get(null) works only for a static field, and the unchecked cast assumes the field holds
   * a Map. A missing field throws NoSuchFieldException and fails the test.
   */
  @SuppressWarnings("unchecked")
  private static Map<Object, Object> staticMap(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return (Map<Object, Object>) field.get(null);
  }

  @Test
  public void reloadedClassReconfiguresItsComponentsOnceWithTheCachesDropped() throws Exception {
    File config = folder();
    write(config, "cls/One.properties", "$class=" + Reloaded.class.getName() + "\ngreeting=Configured\n");
    write(config, "cls/Two.properties", "$class=" + Reloaded.class.getName() + "\ngreeting=Also configured\n");
    Nucleus nucleus = nucleus(config);
    Reloaded one = (Reloaded) nucleus.resolveName("/cls/One");
    Reloaded two = (Reloaded) nucleus.resolveName("/cls/Two");
    // Overwritten after start-up, so the assertions below can pass only if the properties are set
    // again from the files.
    one.greeting = "by hand";
    two.greeting = "by hand";
    // One marker is planted in both per-class caches. Each entry must afterwards be some other
    // object, which shows the stale entry was dropped or replaced.
    Object stale = new Object();
    staticMap(BeanUtils.class, "sBeanInfoCache").put(Reloaded.class, stale);
    staticMap(SimpleComponentState.class, "sClassDescriptors").put(Reloaded.class, stale);

    // touch gives the class file a time later than every time set before, so it counts as changed.
    touch(classFile(Reloaded.class));
    // changed in the same request as the class: still one reload of the service
    write(config, "cls/Two.properties", "$class=" + Reloaded.class.getName() + "\ngreeting=Changed\n");
    // The helper sleeps 600 ms so the throttled checks may run, then hands the agent null servlet
    // objects.
    request(null, null, null);

    assertEquals("Configured", one.greeting);
    assertEquals("Changed", two.greeting);
    // configured counts setGreeting calls: one at start-up and one on reload. A value of 2, not 3,
    // shows that the class change and the rewritten file caused a single reconfiguration.
    assertEquals(2, two.configured);
    assertNotSame(stale, staticMap(BeanUtils.class, "sBeanInfoCache").get(Reloaded.class));
    assertNotSame(stale, staticMap(SimpleComponentState.class, "sClassDescriptors").get(Reloaded.class));
  }

  @Test
  public void classesInJarsAreNotRegistered() throws Exception {
    File config = folder();
    // org.junit.runner.Result is loaded from the JUnit jar, not from a class folder, so it stands
    // for a component class that lives in a jar.
    write(config, "cls/InJar.properties", "$class=org.junit.runner.Result\n");
    Class<?> inJar = nucleus(config).resolveName("/cls/InJar").getClass();

    // The reloader's own static map, read by reflection; only its keys are checked.
    Map<Object, Object> registered = staticMap(AtgNucleusReloader.class, "classForNucleusService");
    assertFalse(registered.containsKey(inJar));
  }

  /** A component of the class Requested, its value changed by hand. */
  private static Requested requested() throws Exception {
    File config = folder();
    write(config, "cls/Requested.properties", "$class=" + Requested.class.getName() + "\ngreeting=Configured\n");
    Requested service = (Requested) nucleus(config).resolveName("/cls/Requested");
    // Set by hand after start-up, so only a reconfiguration on reload can bring back Configured.
    service.greeting = "by hand";
    return service;
  }

  @Test
  public void currentDynamoRequestResolvesTheComponentAndStays() throws Exception {
    Requested service = requested();
    // Made current before the reload, so the test can see whether this request is reused or
    // another one is made.
    RecordingRequest dynamoRequest = new RecordingRequest();
    ServletUtil.setCurrentRequest(dynamoRequest);
    try {
      touch(classFile(Requested.class));
      request(null, null, null);

      // The current request must still be this one after the reload: a request already in place is
      // neither replaced nor cleared.
      assertSame(dynamoRequest, ServletUtil.getCurrentRequest());
    } finally {
      // Cleared in finally, so a failed assertion does not leave this request current for later
      // tests in the same JVM.
      ServletUtil.setCurrentRequest(null);
    }
    assertTrue(dynamoRequest.resolved.contains("/cls/Requested"));
    assertEquals("Configured", service.greeting);
  }

  @Test
  public void dynamoRequestMadeForTheReloadIsRemovedAfterwards() throws Exception {
    Requested service = requested();
    final List<Object> made = new ArrayList<Object>();
    // servletObject routes setAttribute to put, so this override records every attribute value set
    // on the servlet request during the reload. removeAttribute goes to remove, which is not
    // recorded.
    Map<String, Object> attributes = new HashMap<String, Object>() {
      @Override
      public Object put(String key, Object value) {
        made.add(value);
        return super.put(key, value);
      }
    };

    touch(classFile(Requested.class));
    request(servletObject(ServletContext.class, new HashMap<String, Object>()),
        servletObject(ServletRequest.class, attributes), servletObject(ServletResponse.class, new HashMap<String, Object>()));

    assertEquals("Configured", service.greeting);
    // Exactly one attribute was set, and it is the DynamoHttpServletRequest built for the reload.
    assertEquals(1, made.size());
    assertTrue(made.get(0) instanceof DynamoHttpServletRequest);
    // Afterwards both the current-request slot and the atg.servlet.request attribute must be
    // empty.
    assertNull(ServletUtil.getCurrentRequest());
    assertFalse(attributes.containsKey("atg.servlet.request"));
  }

  @Test
  public void logListenerIsNotAddedTwiceWhileReloadingButANewOneIs() throws Exception {
    File config = folder();
    // Two listener components; Logged starts with First only, which gives the baseline of one.
    write(config, "log/First.properties", "$class=" + Listener.class.getName() + "\n");
    write(config, "log/Second.properties", "$class=" + Listener.class.getName() + "\n");
    write(config, "log/Logged.properties", "$class=" + Service.class.getName() + "\nlogListeners=/log/First\n");
    Service logged = (Service) nucleus(config).resolveName("/log/Logged");
    assertEquals(1, logged.getLogListenerCount());

    // The new list repeats First and adds Second. Reapplying it must keep one copy of First,
    // giving 2 listeners rather than 3.
    write(config, "log/Logged.properties", "$class=" + Service.class.getName() + "\nlogListeners=/log/First,/log/Second\n");
    request(null, null, null);

    assertEquals(2, logged.getLogListenerCount());
  }
}
