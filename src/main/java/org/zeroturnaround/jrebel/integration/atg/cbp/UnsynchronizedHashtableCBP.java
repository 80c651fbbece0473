/*
 * Adds java.util.Map to the interfaces of the processed class and supplies five Map methods.
 * containsValue delegates to the class's own contains, the three view methods return a new empty
 * HashSet on each call, and putAll does nothing.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

// Makes the class implement Map, adding stub methods for the missing parts
public class UnsynchronizedHashtableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(Map.class.getName()));
    // This source compiles only if the class or a superclass declares contains taking an Object.
    ctClass.addMethod(CtNewMethod.make("public boolean containsValue(Object value) { return contains(value); }", ctClass));
    // Each view method builds a fresh set on every call, so the result holds no entries and
    // changes to it never reach the table; for example, keySet().size() is 0 whatever the
    // contents.
    ctClass.addMethod(CtNewMethod.make("public Set entrySet() { return new HashSet(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Set keySet() { return new HashSet(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void putAll(Map t) {}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Collection values() { return new HashSet(); }", ctClass));
  }
}
