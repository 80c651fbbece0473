/*
 * Gives the processed GSA table class a jrRemoveProperty method through the JrTable interface. The
 * method drops one property by name from both mPropertyTable and the mProperties array.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import java.util.Dictionary;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.JrTable;

// For removing properties from presistent repositories
public class TableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Working under the mPropertyTable lock, the array is rebuilt only when the map actually held
    // the key. For example, mProperties [a, b, c] with key b becomes a new array of length 2, [a,
    // c], with the order kept. A key that is not present leaves both structures unchanged.
    CBPs.process(cp, ctClass)
        .addInterface(JrTable.class)
        .importClass(Dictionary.class)
        .importPackage("atg.adapter.gsa")
        .addMethod(
          "public void jrRemoveProperty(String key) { " +
          " synchronized(this.mPropertyTable) { " +
          "   Object o = this.mPropertyTable.remove(key); " +
          "   if (o != null) { " +
          "     int i = 0;" +
          "     GSAPropertyDescriptor[] table = new GSAPropertyDescriptor[this.mProperties.length - 1];" +
          "     for(int j = 0; j < this.mProperties.length; ++j) {" +
          "         if (!this.mProperties[j].getName().equals(key)) {" +
          "           table[i++] = this.mProperties[j];" +
          "         }" +
          "     }" +
          "     this.mProperties = table;" +
          "   }" +
          " }" +
          "}");

  }
}
