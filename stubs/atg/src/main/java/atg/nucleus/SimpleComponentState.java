// ATG platform stand-in: what a configuration sets on a component: values through setters, and
// for a listener property such as logListeners the named components through the add...Listener method.
package atg.nucleus;

import atg.core.util.BeanUtils;
import atg.core.util.UnsynchronizedHashtable;
import atg.naming.NameResolver;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SimpleComponentState {
  /** Class to the add...Listener methods found on it, keyed by listener property name. */
  static UnsynchronizedHashtable sClassDescriptors = new UnsynchronizedHashtable();

  private final Properties mValues = new Properties();

  SimpleComponentState(Properties pProperties) {
    mValues.putAll(pProperties);
  }

  void configure(Object pTarget, NameResolver pResolver) {
    Map<String, Method> adders = getClassDescriptor(pTarget.getClass());
    Map<String, Method> setters = BeanUtils.getPropertySetters(pTarget.getClass());
    for (String name : mValues.stringPropertyNames()) {
      String value = mValues.getProperty(name).trim();
      try {
        if (adders.containsKey(name)) {
          String[] names = BeanUtils.split(value);
          Object[] listeners = new Object[names.length];
          for (int i = 0; i < names.length; i++) {
            listeners[i] = pResolver.resolveName(names[i]);
          }
          setBeanEventListeners(pTarget, adders.get(name), listeners);
        } else if (setters.containsKey(name)) {
          Method setter = setters.get(name);
          setter.invoke(pTarget, BeanUtils.convert(value, setter.getParameterTypes()[0]));
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot set " + name + " of " + pTarget.getClass().getName(), e);
      }
    }
  }

  void setBeanEventListeners(Object pTarget, Method pAdder, Object[] pListeners) throws ReflectiveOperationException {
    for (Object listener : pListeners) {
      pAdder.invoke(pTarget, new Object[] { listener });
    }
  }

  private static Map<String, Method> getClassDescriptor(Class<?> pClass) {
    synchronized (sClassDescriptors) {
      @SuppressWarnings("unchecked")
      Map<String, Method> adders = (Map<String, Method>) sClassDescriptors.get(pClass);
      if (adders == null) {
        adders = new HashMap<String, Method>();
        for (Method method : pClass.getMethods()) {
          String name = method.getName();
          if (name.startsWith("add") && name.endsWith("Listener") && name.length() > 11 && method.getParameterTypes().length == 1) {
            adders.put(Character.toLowerCase(name.charAt(3)) + name.substring(4) + "s", method);
          }
        }
        sClassDescriptors.put(pClass, adders);
      }
      return adders;
    }
  }
}
