/*
 * Lets callers drop a service's log listeners and toggle its reloading state.
 */
package org.zeroturnaround.jrebel.integration.atg;

public interface JrGenericService {
  public void jrClearLogListeners();

  public void jrSetReloading(boolean state);
}
