// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  /** Replaces every call of the named method with the given source. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String replacement;

    public MethodCallReplaceEditor(String methodName, String replacement) {
      this.methodName = methodName;
      this.replacement = replacement;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) m.replace(replacement);
    }
  }

  /** Names parameter $n (1-based) in the LocalVariableTable, so source compiled in later can use it. */
  public static void addLocalForParameter(CtMethod method, int n, String name) throws NotFoundException {
    MethodInfo mi = method.getMethodInfo();
    CodeAttribute ca = mi.getCodeAttribute();
    ConstPool cp = mi.getConstPool();
    LocalVariableAttribute lva = (LocalVariableAttribute) ca.getAttribute(LocalVariableAttribute.tag);
    if (lva == null) {
      lva = new LocalVariableAttribute(cp);
      ca.getAttributes().add(lva);
    }
    CtClass[] params = method.getParameterTypes();
    int slot = Modifier.isStatic(method.getModifiers()) ? 0 : 1;
    for (int i = 0; i < n - 1; i++) {
      slot += params[i] == CtClass.longType || params[i] == CtClass.doubleType ? 2 : 1;
    }
    lva.addEntry(0, ca.getCodeLength(), cp.addUtf8Info(name), cp.addUtf8Info(Descriptor.of(params[n - 1])), slot);
  }
}
