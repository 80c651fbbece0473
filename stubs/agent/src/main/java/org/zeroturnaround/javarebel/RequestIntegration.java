// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<>();

  public void addRequestListener(RequestListener l) {
    listeners.add(l);
  }

  /** beforeRequest() on all, rawRequest by priority (highest first) until one answers true, requestFinally(). */
  public boolean request(Object context, Object request, Object response) {
    List<RequestListener> ls = new ArrayList<>(listeners);
    ls.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
    try {
      for (RequestListener l : ls) {
        l.beforeRequest();
      }
      for (RequestListener l : ls) {
        if (l.rawRequest(context, request, response)) return true;
      }
      return false;
    } finally {
      for (RequestListener l : ls) {
        l.requestFinally();
      }
    }
  }
}
