/*
 * Redirects each call named invoke inside setBeanEventListeners to
 * SimpleComponentStateHelper.invoke. The helper is passed the original target ($0) and both
 * arguments, and its return value becomes the call's result.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleComponentStateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.jrebel.integration.atg");
    ctClass.getDeclaredMethod("setBeanEventListeners").instrument(
      new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          String methodName = m.getMethodName();
          // Matching is by method name only, so any two-argument call named invoke in that body is
          // rerouted. SimpleComponentStateHelper resolves through the imported
          // org.zeroturnaround.jrebel.integration.atg package.
          if ("invoke".equals(methodName)) {
            m.replace("$_ = SimpleComponentStateHelper.invoke($0, $1, $2);");
          }
        }
      }
    );
  }
}
