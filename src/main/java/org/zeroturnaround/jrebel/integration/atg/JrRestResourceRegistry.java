/*
 * Interface that AtgRestReloader calls to rescan endpoints for a set of changed classes.
 */
package org.zeroturnaround.jrebel.integration.atg;

import java.util.Set;

public interface JrRestResourceRegistry {

  void jrReScanEndpoints(Set<Class<?>> changedClasses);

}
