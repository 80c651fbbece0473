/*
 * Hooks a GSA repository class so it can be reloaded. After initialize runs, the repository and
 * its mDefinitionFiles are registered with AtgRepositoryReloader. A new jrReload method, required
 * by the JrGSARepository interface, runs the initialization again.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.AtgRepositoryReloader;
import org.zeroturnaround.jrebel.integration.atg.JrGSARepository;

public class GSARepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("atg.adapter.gsa");
    cp.importPackage("atg.xml");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.getDeclaredMethod("initialize").insertAfter(
      "{ " + AtgRepositoryReloader.class.getName() + ".registerRepository(this, mDefinitionFiles);} ");
    ctClass.addInterface(cp.get(JrGSARepository.class.getName()));
    // jrReload clears mParsedFirstPass before calling initialize so the definitions are parsed
    // again, and afterwards it zeroes mLastCheckTablesTime. Because initialize is patched above,
    // each reload also registers the repository again.
    ctClass.addMethod(CtMethod.make(
        "public void jrReload() { " +
        " this.mParsedFirstPass = false; " +
        " initialize();   " +
        " mLastCheckTablesTime = 0;" +
        "}", ctClass));
  }

}
