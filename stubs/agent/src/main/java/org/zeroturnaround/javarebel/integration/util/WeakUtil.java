// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RequestListener;

/** Listeners that hold their delegate weakly and do nothing once it is gone. */
public class WeakUtil {
  public static ClassEventListener weakCEL(ClassEventListener l) {
    WeakReference<ClassEventListener> ref = new WeakReference<>(l);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener d = ref.get();
        if (d != null) d.onClassEvent(eventType, klass);
      }

      public int priority() {
        ClassEventListener d = ref.get();
        return d == null ? 0 : d.priority();
      }
    };
  }

  public static RequestListener weak(RequestListener l) {
    WeakReference<RequestListener> ref = new WeakReference<>(l);
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) {
        RequestListener d = ref.get();
        return d != null && d.rawRequest(context, request, response);
      }

      public void beforeRequest() {
        RequestListener d = ref.get();
        if (d != null) d.beforeRequest();
      }

      public void requestFinally() {
        RequestListener d = ref.get();
        if (d != null) d.requestFinally();
      }

      public int priority() {
        RequestListener d = ref.get();
        return d == null ? 0 : d.priority();
      }
    };
  }
}
