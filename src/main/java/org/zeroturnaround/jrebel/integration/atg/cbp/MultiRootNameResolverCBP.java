/*
 * Makes the processed name resolver implement JrNucleusNameResolver by adding getConfiguration.
 * That method turns a service name into a ComponentName, resolves it in mGlobalScope, and returns
 * the Configuration of the parsed result.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.JrNucleusNameResolver;

public class MultiRootNameResolverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("atg.nucleus");
    cp.importPackage("atg.nucleus.naming");
    ctClass.addInterface(cp.get(JrNucleusNameResolver.class.getName()));
    // The body is compiled against the atg.nucleus and atg.nucleus.naming imports above, so
    // Configuration and ComponentName must resolve from those packages.
    ctClass.addMethod(CtNewMethod.make(
        "public Configuration getConfiguration(String serviceName) { " +
        " ComponentName pName = ComponentName.getComponentName(serviceName); " +
        " return getParsedComponentName(pName, this.mGlobalScope).getConfiguration();" +
        "}", ctClass));
  }
}
