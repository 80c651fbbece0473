// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/** Rewrites a class with javassist: a ClassPool over the class's loader and any loader registered. */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private final List<ClassLoader> loaders = new CopyOnWriteArrayList<>();

  /** A loader whose classes the processor's source may name (given at registration). */
  public void addClassLoader(ClassLoader cl) {
    if (!loaders.contains(cl)) loaders.add(cl);
  }

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(true);
      for (ClassLoader l : loaders) cp.insertClassPath(new LoaderClassPath(l));
      if (cl != null) cp.insertClassPath(new LoaderClassPath(cl)); // inserted last, so searched first
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
