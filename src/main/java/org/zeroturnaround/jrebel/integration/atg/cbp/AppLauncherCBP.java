/*
 * Rewrites the method getReversedFileListAttributeValues of the processed class so that the result
 * of each getResourcePath call inside it is passed through AtgNucleusReloader.processConfigPath.
 * That hook receives the call's second and third arguments, the path returned by the call, the
 * servlet context from DynamoEnv's servlet config, and the standalone-mode flag.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.atg.AtgNucleusReloader;

public class AppLauncherCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imported packages let the injected source name DynamoEnv and Logger without package
    // prefixes. The original getResourcePath still runs first through $proceed, so only its return
    // value is replaced.
    CBPs.process(cp, ctClass)
      .importPackage("org.zeroturnaround.javarebel")
      .importPackage("atg.applauncher")
      .importPackage("atg.nucleus")
      .importPackage("atg.nucleus.servlet")
      .importPackage("javax.servlet")
      .addField("private static final Logger jrLog = LoggerFactory.getLogger(\"ATG\");")
      .instrumentAll("getReversedFileListAttributeValues", new JavassistUtil.MethodCallReplaceEditor("getResourcePath",
            "$_ = $proceed($$);" +
            "$_ = " + AtgNucleusReloader.class.getName() + ".processConfigPath($2, $3, $_, DynamoEnv.getServletConfig().getServletContext(), DynamoEnv.getStandaloneMode());"));
  }
}
