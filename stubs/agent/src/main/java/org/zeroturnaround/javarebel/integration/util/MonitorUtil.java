// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** A per-thread count per key: enter and exit nest, isActive while the count is above zero. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> COUNTS = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String key) {
    COUNTS.get().merge(key, 1, Integer::sum);
  }

  public static void exit(String key) {
    COUNTS.get().computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
  }

  public static boolean isActive(String key) {
    return COUNTS.get().containsKey(key);
  }
}
