// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.support;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
