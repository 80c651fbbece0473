/*
 * Adds incremental rescanning of REST endpoints to the processed registry class.
 * jrDoRescanEndpoints is a copy of doScanEndpoints that takes an extra Set of changed classes. In
 * that copy, resource class lists are narrowed to reloaded classes by
 * AtgRestReloader.filterReloaded, and writes to the endpoint maps and resource holders merge into
 * the current state instead of replacing it. The public jrReScanEndpoints runs the copy only once
 * doStartService has returned, which the jrStarted flag tracks. Each registry instance also gets
 * its own AtgRestReloader.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.atg.AtgRestReloader;
import org.zeroturnaround.jrebel.integration.atg.JrRestResourceRegistry;

public class RestResourceRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage(Iterator.class.getName());
    cp.importPackage(Set.class.getName());
    cp.importPackage(AtgRestReloader.class.getName());
    cp.importPackage(JrRestResourceRegistry.class.getName());

    ctClass.addField(CtField.make(
          "private static final Logger jrLogger = LoggerFactory.getLogger(\"ATG\");", ctClass));

    ctClass.addInterface(cp.get(JrRestResourceRegistry.class.getName()));
    // jrStarted starts false and is set only when doStartService returns normally. Until then, and
    // also if startup throws, a rescan request does nothing.
    ctClass.addField(CtField.make("private boolean jrStarted = false;", ctClass));
    ctClass.getDeclaredMethod("doStartService").insertAfter("jrStarted = true;");

    // The copy is taken before instrumentation, so the original doScanEndpoints keeps its
    // full-replacement behaviour and only jrDoRescanEndpoints is changed.
    CtMethod doRescanEndpoints =
      CtNewMethod.copy(ctClass.getDeclaredMethod("doScanEndpoints"), "jrDoRescanEndpoints", ctClass, null);
    doRescanEndpoints.addParameter(cp.get(Set.class.getName()));
    // The count passed here is the parameter count after appending, which is also the 1-based
    // position of the new Set. For example, a no-argument doScanEndpoints becomes a one-argument
    // method, and changedClasses maps to $1. This lets the injected snippets below refer to the
    // set by name.
    JavassistUtil.addLocalForParameter(doRescanEndpoints, doRescanEndpoints.getParameterTypes().length, "changedClasses");

    doRescanEndpoints.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        String fieldName = f.getFieldName();
        if (f.isWriter() && (
            "mPublicEndpointsMap".equals(fieldName) ||
            "mEndpointsMap".equals(fieldName) ||
            "mEndpointsByIdMap".equals(fieldName))) {
          // The newly built map, which is the value being assigned ($1), is merged into the
          // current field instead of overwriting it, so endpoints of classes that did not change
          // stay registered.
          f.replace("AtgRestReloader.mergeNewStateIntoOld(this." + fieldName + ", $1);");
        } else if (f.isWriter() && ("mEndpointsByPathMap".equals(fieldName))) {
          // The path map uses its own merge helper, mergeEndpointPaths, rather than the general
          // mergeNewStateIntoOld.
          f.replace("AtgRestReloader.mergeEndpointPaths(this.mEndpointsByPathMap, $1);");
        }
      }
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only classes reported as reloaded remain after filtering. The array result may be null,
        // so it is checked before each entry is logged.
        if ("getRestResourceClasses".equals(m.getMethodName())) {
          m.replace(
              "{" +
              "  $_ = AtgRestReloader.filterReloaded($proceed($$), changedClasses);" +
              "  if ($_ != null) {" +
              "    for (int i = 0; i < $_.length; i++) {" +
              "      jrLogger.info(\"Reloading REST endpoint for {}\", $_[i]);" +
              "    }" +
              "  }" +
              "}");
        } else if ("getNucleusRestResourceClasses".equals(m.getMethodName())) {
            // For Nucleus resources the filtered result is used as a map, and each of its values
            // is logged.
            m.replace(
                "{" +
                "  $_ = AtgRestReloader.filterReloaded($proceed($$), changedClasses);" +
                "  for (Iterator it = $_.values().iterator(); it.hasNext(); ) {" +
                "    jrLogger.info(\"Reloading Nucleus REST endpoint for {}\", it.next());" +
                "  }" +
                "}");
         } else if ("setResourceHolders".equals(m.getMethodName())) {
            // The setter call is not made; instead its argument is merged into the existing
            // mResourceHolders.
            m.replace("AtgRestReloader.mergeNewStateIntoOld(this.mResourceHolders, $1);");
         }
      }
    });

    ctClass.addMethod(doRescanEndpoints);
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReScanEndpoints(Set changedClasses) { " +
      "  if (jrStarted) { " +
      "    jrDoRescanEndpoints(changedClasses); " +
      "  } " +
      "}", ctClass));

    // A field initializer runs in every constructor of the patched class, so each registry
    // instance gets one AtgRestReloader built with itself.
    ctClass.addField(CtField.make("private final AtgRestReloader jrRestReloader = new AtgRestReloader(this);", ctClass));
  }
}
