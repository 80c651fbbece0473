// ATG platform stand-in: a class's property setters, cached per class, and value conversion.
package atg.core.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BeanUtils {
  static UnsynchronizedHashtable sBeanInfoCache = new UnsynchronizedHashtable();

  public static Map<String, Method> getPropertySetters(Class<?> pClass) {
    synchronized (sBeanInfoCache) {
      @SuppressWarnings("unchecked")
      Map<String, Method> setters = (Map<String, Method>) sBeanInfoCache.get(pClass);
      if (setters == null) {
        setters = new HashMap<String, Method>();
        for (Method method : pClass.getMethods()) {
          String name = method.getName();
          if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1) {
            setters.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), method);
          }
        }
        sBeanInfoCache.put(pClass, setters);
      }
      return setters;
    }
  }

  /** A .properties value as the setter's type: a number, a comma list, or else the text. */
  public static Object convert(String pValue, Class<?> pType) {
    if (pType == int.class || pType == Integer.class) {
      return Integer.valueOf(pValue);
    } else if (pType == String[].class) {
      return split(pValue);
    }
    return pValue;
  }

  public static String[] split(String pValue) {
    return pValue.isEmpty() ? new String[0] : pValue.split("\\s*,\\s*");
  }
}
