/*
 * Extends the processed class's (String[], boolean) constructor so that, after the original body
 * runs, the mSystems array gains one more virtual file system. That file system is backed by the
 * Nucleus class loader. The whole array is then handed to AtgNucleusReloader to register change
 * monitors.
 */
package org.zeroturnaround.jrebel.integration.atg.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.atg.AtgNucleusReloader;
import org.zeroturnaround.jrebel.integration.atg.RebelClasspathFileSystem;

public class ConfigurationFileSystemsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("atg.nucleus.Nucleus");
    cp.importPackage("atg.vfs.VirtualFileSystem");
    cp.importPackage(AtgNucleusReloader.class.getName());
    cp.importPackage(RebelClasspathFileSystem.class.getName());
    // Only this exact descriptor is patched, and the lookup throws if the class has no constructor
    // taking a String array and a boolean, which makes processing fail.
    CtConstructor constructor = ctClass.getConstructor("([Ljava/lang/String;Z)V");
    StringBuilder insert = new StringBuilder();
    // The copy is one slot longer so the classpath system becomes the last entry. For example,
    // three existing systems keep indexes 0 to 2, and the new one goes at index 3.
    insert.append("VirtualFileSystem[] temp = new VirtualFileSystem[mSystems.length+1];");
    insert.append("System.arraycopy(mSystems, 0, temp, 0, mSystems.length);");
    insert.append("temp[temp.length - 1] = new RebelClasspathFileSystem(Nucleus.getClassLoader());");
    insert.append("mSystems = temp;");
    // Registration runs after the array is swapped, so the monitors are given the extended array.
    insert.append(AtgNucleusReloader.class.getSimpleName() + ".registerConfigSystemMonitors(mSystems);");
    constructor.insertAfter(insert.toString());
  }
}
