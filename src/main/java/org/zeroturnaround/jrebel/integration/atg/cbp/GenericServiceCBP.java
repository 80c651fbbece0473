/*
 * Rewrites a service class so it implements JrGenericService: the added jrClearLogListeners
 * empties the class's own mLogListeners, and a volatile flag set through jrSetReloading makes
 * addLogListener log and drop each new listener until the flag is cleared.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.AtgPlugin;
import org.zeroturnaround.jrebel.integration.atg.JrGenericService;

public class GenericServiceCBP extends JavassistClassBytecodeProcessor {

  /**
   * Javassist source for a logger expression, spliced as text into each generated method body
   * rather than evaluated here.
   */
  public static final String LOG = "LoggerFactory.getLogger(\"" + AtgPlugin.PRODUCT_PREFIX + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");

    ctClass.addInterface(cp.get(JrGenericService.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void jrClearLogListeners() {" +
      "  " + LOG + ".info(\"Clearing \" + getLogListenerCount() + \" LogListeners from service '\" + MiscUtil.identityToString($0) + \"'\");" +
      "  this.mLogListeners.clear();" +
      "}", ctClass));

    // Volatile so a value set by jrSetReloading on one thread is seen by addLogListener running on
    // another.
    ctClass.addField(CtField.make("private volatile boolean __isReloading;", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetReloading(boolean state) {" +
      "  this.__isReloading = state;" +
      "}", ctClass));

    // $0 is the service and $1 the listener being added; the early return skips the original
    // method body.
    ctClass.getDeclaredMethod("addLogListener").insertBefore("" +
      "if (__isReloading) {" +
      "  " + LOG + ".info(\"Adding LogListener \" + MiscUtil.identityToString($1) + \" denied, service + \" + MiscUtil.identityToString($0) + \" is reloading.\");" +
      "  return;" +
      "}");
  }
}
