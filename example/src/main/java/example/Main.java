package example;

import atg.core.util.BeanUtils;
import atg.nucleus.Nucleus;
import atg.nucleus.servlet.NucleusServlet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.zeroturnaround.javarebel.Agent;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Plays the servlet container: starts a NucleusServlet on the module Example under modules/, then
 * makes one request through the agent for each line read, and prints the component the line
 * names. A line "/path property=value" sets that property by hand first.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    Map<String, Object> contextValues = new HashMap<String, Object>();
    // NucleusServlet gets its class loader through this context, and the proxy answers
    // getClassLoader with the value here.
    contextValues.put("getClassLoader", Main.class.getClassLoader());
    Object context = proxy(RebelServletContext.class, contextValues);
    Map<String, Object> configValues = new HashMap<String, Object>();
    // Init parameters: configuration comes from the module Example under the root folder modules.
    configValues.put("atg.dynamo.modules", "Example");
    configValues.put("atg.dynamo.root", "modules");
    configValues.put("getServletName", "Nucleus");
    configValues.put("getServletContext", context);
    new NucleusServlet().init((ServletConfig) proxy(ServletConfig.class, configValues));

    System.out.println("Type a component path, such as /example/Greeter, or /example/Greeter count=9 to set a value.");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Runs until standard input ends, when readLine returns null.
    for (String line; (line = in.readLine()) != null;) {
      // A limit of 2 keeps the rest of the line as one assignment. For example, "/example/Greeter
      // count=9" gives "/example/Greeter" and "count=9".
      String[] words = line.trim().split("\\s+", 2);
      if (words.length == 2) {
        Object component = Nucleus.getGlobalNucleus().resolveName(words[0]);
        String[] property = words[1].split("=", 2);
        Method setter = BeanUtils.getPropertySetters(component.getClass()).get(property[0]);
        // The text is converted to the setter's parameter type, so "9" becomes the int 9 for
        // setCount.
        setter.invoke(component, BeanUtils.convert(property[1], setter.getParameterTypes()[0]));
      }
      // The request comes after the hand edit, so the printed value is what the request left in
      // place.
      Agent.request(context, proxy(ServletRequest.class, new HashMap<String, Object>()),
          proxy(ServletResponse.class, new HashMap<String, Object>()));
      // An empty line still makes a request but prints nothing, since splitting it gives one empty
      // word.
      if (!words[0].isEmpty()) {
        System.out.println(words[0] + " = " + Nucleus.getGlobalNucleus().resolveName(words[0]));
      }
    }
  }

  /**
   * A servlet object whose answers are the values under its method names; init parameters and
   * attributes are kept under their own names.
   */
  private static Object proxy(Class<?> type, final Map<String, Object> values) {
    // hashCode and equals go by identity, so the proxy works as a map key. Any other method
    // answers the value under its name, or null. A method that returns a primitive therefore needs
    // an entry here, since a null answer for it throws.
    return Proxy.newProxyInstance(Main.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String name = method.getName();
      if (name.equals("setAttribute")) {
        values.put((String) args[0], args[1]);
      } else if (name.equals("removeAttribute")) {
        values.remove(args[0]);
      } else if (name.equals("getInitParameter") || name.equals("getAttribute")) {
        return values.get(args[0]);
      } else if (name.equals("hashCode")) {
        return System.identityHashCode(proxy);
      } else if (name.equals("equals")) {
        return proxy == args[0];
      }
      return values.get(name);
    });
  }
}
