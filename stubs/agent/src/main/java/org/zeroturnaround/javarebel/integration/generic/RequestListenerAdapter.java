// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public abstract class RequestListenerAdapter implements RequestListener {
  public final RequestListener weak = WeakUtil.weak(this);

  public boolean rawRequest(Object context, Object request, Object response) {
    return false;
  }

  public void beforeRequest() {
  }

  public void requestFinally() {
  }

  public int priority() {
    return 0;
  }
}
