// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
