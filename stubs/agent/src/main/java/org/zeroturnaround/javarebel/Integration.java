// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Keeps the bytecode processors per class and runs them as the class loads. */
public class Integration implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("Agent");
  // Keyed by the JVM's internal (slashed) name, so the transformer looks up without converting.
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor p) {
    if (cl != null && p instanceof JavassistClassBytecodeProcessor) ((JavassistClassBytecodeProcessor) p).addClassLoader(cl);
    processors.computeIfAbsent(className.replace('.', '/'), k -> new CopyOnWriteArrayList<>()).add(p);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor p) {
    addIntegrationProcessor(null, className, p);
  }

  public byte[] transform(ClassLoader cl, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (cl != null && name != null) ReloaderFactory.getInstance().classLoaded(name.replace('/', '.'));
    List<ClassBytecodeProcessor> list = name == null ? null : processors.get(name);
    if (list == null) return null;
    String className = name.replace('/', '.');
    for (ClassBytecodeProcessor p : list) {
      try {
        byte[] out = p.process(cl, className, bytes);
        bytes = out != null ? out : bytes;
      } catch (Throwable t) {
        log.error("Processor " + p.getClass().getName() + " failed on " + className, t);
      }
    }
    return bytes;
  }
}
