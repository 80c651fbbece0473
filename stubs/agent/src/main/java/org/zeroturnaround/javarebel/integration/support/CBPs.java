// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

/** A chain of javassist edits on one class; after skipIfNoMethod fails, the rest does nothing. */
public class CBPs {
  private final ClassPool cp;
  private final CtClass ctClass;
  private boolean skip;

  private CBPs(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(cp, ctClass);
  }

  public CBPs importPackage(String name) {
    if (!skip) cp.importPackage(name);
    return this;
  }

  public CBPs importClass(Class<?> c) {
    return importPackage(c.getName());
  }

  public CBPs addField(String src) throws Exception {
    if (!skip) ctClass.addField(CtField.make(src, ctClass));
    return this;
  }

  public CBPs addInterface(Class<?> c) throws Exception {
    if (!skip) ctClass.addInterface(cp.get(c.getName()));
    return this;
  }

  public CBPs addMethod(String src) throws Exception {
    if (!skip) ctClass.addMethod(CtNewMethod.make(src, ctClass));
    return this;
  }

  /** After each constructor that calls super (not this). */
  public CBPs insertAfterLeafCtors(String src) throws Exception {
    for (CtConstructor c : skip ? new CtConstructor[0] : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) c.insertAfter(src);
    }
    return this;
  }

  public CBPs insertAfter(String method, String src) throws Exception {
    for (CtMethod m : methods(method)) m.insertAfter(src);
    return this;
  }

  public CBPs insertBefore(String method, String src) throws Exception {
    for (CtMethod m : methods(method)) m.insertBefore(src);
    return this;
  }

  public CBPs skipIfNoMethod(String method) throws Exception {
    skip = skip || ctClass.getDeclaredMethods(method).length == 0;
    return this;
  }

  public CBPs instrumentAll(String method, ExprEditor editor) throws Exception {
    for (CtMethod m : methods(method)) m.instrument(editor);
    return this;
  }

  /** Every declared method of that name (none when skipping); no such method is an error. */
  private CtMethod[] methods(String name) throws NotFoundException {
    CtMethod[] ms = skip ? new CtMethod[0] : ctClass.getDeclaredMethods(name);
    if (!skip && ms.length == 0) throw new NotFoundException(name + " in " + ctClass.getName());
    return ms;
  }
}
