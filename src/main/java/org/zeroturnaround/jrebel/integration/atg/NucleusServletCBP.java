/*
 * Bytecode processor that patches NucleusServlet so that, after its leaf constructors run, it
 * calls AtgVersionDetector.detectVersion with the NucleusServlet class, reporting the ATG version
 * whenever a servlet instance is created.
 */
package org.zeroturnaround.jrebel.integration.atg;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class NucleusServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    // The inserted source names AtgVersionDetector by its fully qualified name, so it compiles in
    // the patched class without an import.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      '{' + AtgVersionDetector.class.getName() + ".detectVersion(atg.nucleus.servlet.NucleusServlet.class);}"
    );
  }
}
