// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtil {
  /** An instance field of any visibility, looked up the class hierarchy. */
  public static Object getFieldValue(Object target, String name) {
    return get(target.getClass(), target, name);
  }

  /** A static field of any visibility, looked up the class hierarchy. */
  public static Object getFieldValue(Class<?> klass, String name) {
    return get(klass, null, name);
  }

  private static Object get(Class<?> klass, Object target, String name) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name) && (target != null || Modifier.isStatic(f.getModifiers()))) {
          try {
            f.setAccessible(true);
            return f.get(target);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException("No field " + name + " in " + klass.getName());
  }

  /** A method of any visibility, found up the hierarchy by name and argument count. */
  public static Object invoke(Object target, String method, Object... args) {
    args = args == null ? new Object[0] : args;
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
          try {
            m.setAccessible(true);
            return m.invoke(target, args);
          } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
          } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException("No method " + method + "/" + args.length + " in " + target.getClass().getName());
  }
}
