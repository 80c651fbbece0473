// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

/** Throttles a call made within 500 ms of the last call it let through. */
public class ReRunThrottler {
  private static final long INTERVAL_NANOS = 500L * 1000 * 1000;
  private boolean ran;
  private long last;

  public synchronized boolean shouldThrottle() {
    long now = System.nanoTime();
    if (ran && now - last < INTERVAL_NANOS) {
      return true;
    }
    ran = true;
    last = now;
    return false;
  }
}
