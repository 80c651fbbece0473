// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

/** Answers modified() true once for each change of the resource's lastModified. */
public class MonitoredResource {
  private final Resource resource;
  private long last;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.last = resource.lastModified();
  }

  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == last) {
      return false;
    }
    last = now;
    return true;
  }

  public synchronized String toString() {
    return "MonitoredResource[" + resource + ", lastModified=" + last + "]";
  }
}
