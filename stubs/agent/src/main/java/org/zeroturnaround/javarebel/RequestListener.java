// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public interface RequestListener {
  boolean rawRequest(Object context, Object request, Object response);

  void beforeRequest();

  void requestFinally();

  int priority();
}
