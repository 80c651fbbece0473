// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
  public final ClassEventListener weak = WeakUtil.weakCEL(this);

  public int priority() {
    return 0;
  }
}
