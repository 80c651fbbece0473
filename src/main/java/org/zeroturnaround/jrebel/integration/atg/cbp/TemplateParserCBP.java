/*
 * Patches a GSA template parser so that parsing definitions again reuses what already exists.
 * createItemDescriptor first asks AtgRepositoryReloader for an existing descriptor and otherwise
 * falls back to the renamed original. defineItemDescriptor skips adding a table that is already
 * present. createTable reuses an existing Table object and keeps its id, records every property
 * descriptor added during the call, and afterwards passes the old and added properties to
 * removeOldProperties.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.atg.AtgRepositoryReloader;

public class TemplateParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("atg.adapter.gsa");
    cp.importPackage("atg.xml");
    cp.importPackage("org.w3c.dom");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");

    instrumentCreateItemDescriptor(ctClass);
    instrumentDefineItemDescriptor(ctClass, cp);
    instrumentCreateTable(ctClass, cp);
  }

  private void instrumentCreateItemDescriptor(CtClass ctClass) throws NotFoundException,
  CannotCompileException {
    // The copy is taken before setBody, so _createItemDescriptor keeps the original code, and the
    // new body can delegate to it with the same arguments ($$).
    CtMethod createItemDescriptor = ctClass.getDeclaredMethod("createItemDescriptor");
    ctClass.addMethod(
        CtNewMethod.copy(createItemDescriptor, "_createItemDescriptor", ctClass, null));

    // A non-null descriptor from jrCreateItemDescriptor, looked up with the second and third
    // arguments, is returned at once without logging. Only freshly created descriptors reach
    // logCreateItemDescriptor.
    createItemDescriptor.setBody(
      "{" +
      "  GSAItemDescriptor item = " + AtgRepositoryReloader.class.getName() + ".jrCreateItemDescriptor($2, $3);" +
      "  if (item != null) {" +
      "    return item;" +
      "  }" +
      "  " +
      "  item =  _createItemDescriptor($$);" +
      "  " +
      AtgRepositoryReloader.class.getName() + ".logCreateItemDescriptor(item);" +
      "  " +
      "  return item;" +
      "}");
  }

  private void instrumentDefineItemDescriptor(CtClass ctClass, ClassPool cp)
      throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("defineItemDescriptor");
    // The real addTable runs only when no table with the argument's name is found on the call
    // target ($0). Otherwise the call is skipped, so parsing the definition again does not add the
    // same table twice.
    method.instrument(new JavassistUtil.MethodCallReplaceEditor("addTable",
      "  if (" + AtgRepositoryReloader.class.getName() + ".getExistingTable($0, $1.getName()) == null) {" +
      "    $_ = $proceed($$);" +
      "  }"));
  }

  private void instrumentCreateTable(CtClass ctClass, ClassPool cp) throws NotFoundException,
  CannotCompileException {
    CtMethod createTable = ctClass.getDeclaredMethod("createTable");
    // The three locals are declared first so that the code inserted at the start, at each replaced
    // expression and at the end of one createTable call all share them.
    createTable.addLocalVariable("jrExistingTable", cp.get("atg.adapter.gsa.Table"));
    createTable.addLocalVariable("jrExistingTableProperties", cp.get(Map.class.getName()));
    createTable.addLocalVariable("jrAddedTableProperties", cp.get(Map.class.getName()));
    // The existing table is looked up from the third argument and the name attribute of the
    // fourth. When none exists, jrExistingTable is null, and the Table construction and setId
    // below run as usual.
    createTable.insertBefore("{" +
        "  jrExistingTable = " + AtgRepositoryReloader.class.getName() + ".getExistingTable($3, $4.getAttribute(\"name\"));" +
        "  jrExistingTableProperties = " + AtgRepositoryReloader.class.getName()  + ".getExistingTableProperties(jrExistingTable);" +
        "  jrAddedTableProperties = new HashMap();" +
        "}");
    createTable.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Constructing a Table is replaced by returning the existing instance when there is one,
        // so that same object is updated in place instead of a new one being built.
        if (e.getClassName().equals("atg.adapter.gsa.Table")) {
          e.replace("{" +
              "  if (jrExistingTable != null) {" +
              "    $_ = jrExistingTable;" +
              "  } else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // setId is skipped on a reused table so that table keeps its current id; the match is by
        // method name alone.
        if (m.getMethodName().equals("setId")) {
          m.replace("{" +
                "  if (jrExistingTable == null) {" +
                "    $_ = $proceed($$);" +
                "  }" +
                "}");
        } else if ("addPropertyDescriptor".equals(m.getMethodName())) {
          try {
            // Only the one-argument overload taking a GSAPropertyDescriptor is wrapped. After the
            // real call, the descriptor is recorded under its name; for example, adding a
            // descriptor named price stores price mapped to it in jrAddedTableProperties.
            if (m.getMethod().getParameterTypes().length == 1 &&
                m.getMethod().getParameterTypes()[0].equals(cp.getCtClass("atg.adapter.gsa.GSAPropertyDescriptor"))) {
              // second part of this is table reload
              m.replace("" +
              "  $_ = $proceed($$);" +
              "  jrAddedTableProperties.put($1.getName(), $1);");
            }
          } catch (Exception e) {
            // getMethod can fail to resolve the called method; that checked error is wrapped so
            // edit keeps its declared exception type.
            throw new CannotCompileException(e);
          }
        }
      }
    });

    // This runs on normal return, after every addition has been recorded. removeOldProperties
    // therefore receives the table the method reused (null if none) together with both the
    // properties that existed before and the ones added in this call.
    createTable.insertAfter(
        AtgRepositoryReloader.class.getName() + ".removeOldProperties(jrExistingTable, jrExistingTableProperties, jrAddedTableProperties);");
  }
}
