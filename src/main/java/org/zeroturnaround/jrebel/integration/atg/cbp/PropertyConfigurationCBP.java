/*
 * Rewrites a loaded class's bytecode so each new instance registers itself with the ATG Nucleus
 * reloader and implements JrPropertyConfiguration. The added jrClearState nulls the cached state,
 * getPropertyConfigurationFiles returns the mFiles array, and configureService logs a trace line
 * on entry.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import atg.nucleus.PropertyConfigurationFile;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.AtgNucleusReloader;
import org.zeroturnaround.jrebel.integration.atg.JrPropertyConfiguration;

public class PropertyConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the Javassist source strings below use the short names MiscUtil,
    // LoggerFactory and PropertyConfigurationFile, and the injected code expects the class to
    // declare mCachedState, mFiles, mServiceName and configureService.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil")
      .importPackage("org.zeroturnaround.javarebel")
      .importClass(PropertyConfigurationFile.class)

      .addInterface(JrPropertyConfiguration.class)
      .insertAfterLeafCtors("{"
          + "  " + AtgNucleusReloader.class.getName() + ".registerConfiguration($0);"
          + "}")

      .addMethod("public void jrClearState() {"
          + "  LoggerFactory.getLogger(\"ATG\").info(\"Clearing PropertyConfiguration \" + MiscUtil.identityToString($0) + \" cachedState\");"
          + "  this.mCachedState = null;"
          + "}")
      .addMethod("public PropertyConfigurationFile[] getPropertyConfigurationFiles() {"
          + "  return mFiles;"
          + "}")
      .insertBefore("configureService", ""
          + "  LoggerFactory.getLogger(\"ATG\").trace(\"Configuring service '\" + mServiceName + \"' with target \" + MiscUtil.identityToString($1) + \" from '\" + MiscUtil.identityToString($0) + \"'\");");
  }
}
