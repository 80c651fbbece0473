/*
 * Each test builds a RestResourceRegistry with two resource classes and one Nucleus resource, then
 * deletes chosen endpoints from its private maps so they look stale. It touches a class file and,
 * after one request, checks which endpoints came back. The maps are reached by reflection on field
 * names. Most are keyed by class name and method; mEndpointsByPathMap is keyed by the lower-cased
 * simple class name used as a path. Endpoints of untouched classes must stay as they were, so a
 * missing one shows that class was not rescanned.
 */
package org.zeroturnaround.jrebel.integration.atg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import atg.service.jaxrs.RestResourceRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * A reloaded REST resource class has its endpoints rescanned on the next request.
 */
public class RestReloadIT extends TestSupport {

  public static class Served {
    public String hello() {
      return "hello";
    }
  }

  public static class Kept {
    public String kept() {
      return "kept";
    }
  }

  public static class Component {
    public String fromComponent() {
      return "component";
    }
  }

  /**
   * Maps keyed by class name, a dot and the method name, the key that forget and assertEndpoint
   * build.
   */
  private static final String[] MAPS = { "mEndpointsMap", "mPublicEndpointsMap", "mEndpointsByIdMap" };

  private static Map<?, ?> map(RestResourceRegistry registry, String name) throws Exception {
    Field field = RestResourceRegistry.class.getDeclaredField(name);
    field.setAccessible(true);
    return (Map<?, ?>) field.get(registry);
  }

  /**
   * Served and Kept are listed by class name, while Component is the Nucleus component at
   * /rest/Component, named as a resource.
   */
  private static RestResourceRegistry registry() throws Exception {
    File config = folder();
    write(config, "rest/Registry.properties", "$class=" + RestResourceRegistry.class.getName() + "\nrestResourceClasses="
        + Served.class.getName() + "," + Kept.class.getName() + "\nnucleusRestResources=/rest/Component\n");
    write(config, "rest/Component.properties", "$class=" + Component.class.getName() + "\n");
    return (RestResourceRegistry) nucleus(config).resolveName("/rest/Registry");
  }

  /** Drops the endpoints of the class from every map, as a stale scan would lack them. */
  private static void forget(RestResourceRegistry registry, Class<?> type, String method) throws Exception {
    for (String name : MAPS) {
      map(registry, name).remove(type.getName() + "." + method);
    }
    // The path key is the lower-cased simple name; for example, Served gives /served.
    map(registry, "mEndpointsByPathMap").remove("/" + type.getSimpleName().toLowerCase());
  }

  private static void assertEndpoint(RestResourceRegistry registry, Class<?> type, String method, boolean present)
      throws Exception {
    for (String name : MAPS) {
      // The map name is the assertion message, so a failure names the map that disagrees.
      assertEquals(name, present, map(registry, name).containsKey(type.getName() + "." + method));
    }
    assertEquals(present, map(registry, "mEndpointsByPathMap").containsKey("/" + type.getSimpleName().toLowerCase()));
  }

  @Test
  public void reloadedClassIsRescannedAloneAndMergedIntoTheOtherEndpoints() throws Exception {
    RestResourceRegistry registry = registry();
    forget(registry, Served.class, "hello");
    // Kept is forgotten but its class is not touched, so it must stay missing; this shows that
    // only Served was rescanned.
    forget(registry, Kept.class, "kept");

    touch(classFile(Served.class));
    String log = logOf(() -> {
      request(null, null, null);
      return null;
    });

    assertTrue(log, log.contains("Reloading REST endpoint for " + Served.class));
    assertEndpoint(registry, Served.class, "hello", true);
    assertEndpoint(registry, Kept.class, "kept", false);
    assertEndpoint(registry, Component.class, "fromComponent", true);
    // Kept's resource holder is still present, so the rescan is merged into the existing state
    // rather than rebuilding it.
    assertTrue(map(registry, "mResourceHolders").containsKey(Kept.class.getName()));
  }

  @Test
  public void classOfANucleusResourceIsRescannedToo() throws Exception {
    RestResourceRegistry registry = registry();
    forget(registry, Component.class, "fromComponent");

    touch(classFile(Component.class));
    request(null, null, null);

    assertEndpoint(registry, Component.class, "fromComponent", true);
  }

  @Test
  public void nothingIsRescannedBeforeStart() throws Exception {
    // Made with new, never started, and not configured through a Nucleus.
    RestResourceRegistry notStarted = new RestResourceRegistry();
    notStarted.setRestResourceClasses(new String[] { Served.class.getName() });
    ((JrRestResourceRegistry) notStarted).jrReScanEndpoints(Collections.<Class<?>> singleton(Served.class));
    // The endpoints map stays null: the rescan call above did nothing on a registry that has not
    // started.
    assertNull(map(notStarted, "mEndpointsMap"));
  }
}
