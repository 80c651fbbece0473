/*
 * Adds trace logging to the processed class. After init it logs the toReadableString() result, and
 * before a log method's body runs it logs that method's first argument.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DynamoEnvCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .addField("private static final Logger jrLog = LoggerFactory.getLogger(\"ATG\");")
      .insertAfter("init", "jrLog.trace(\"DynamoEnv: {}\", toReadableString());")
      .skipIfNoMethod("log")
      .insertBefore("log", "jrLog.trace(\"DynamoEnv: {}\", $1);")
      ;
  }
}
