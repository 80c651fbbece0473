/*
 * Changes the service method of the processed servlet so that each isValidHostName call inside it
 * yields true, without the original check being invoked.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SecurityServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only calls inside service are replaced; isValidHostName calls in other methods of the class
    // keep their normal result.
    ctClass.getDeclaredMethod("service")
           // Every host name is treated as valid
           .instrument(new JavassistUtil.MethodCallReplaceEditor("isValidHostName", "$_ = true;"));
  }
}
