// ATG platform stand-in: the REST endpoints of the resource classes it is configured with, by
// class name (restResourceClasses) or by component (nucleusRestResources), one a public method.
package atg.service.jaxrs;

import atg.nucleus.GenericService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

public class RestResourceRegistry extends GenericService {
  private String[] mRestResourceClassNames = new String[0];
  private String[] mNucleusRestResources = new String[0];
  protected Map<String, String> mEndpointsMap;
  protected Map<String, String> mPublicEndpointsMap;
  protected Map<String, String> mEndpointsByIdMap;
  protected Map<String, Map<String, String>> mEndpointsByPathMap;
  protected Map<String, Object> mResourceHolders;

  public void setRestResourceClasses(String[] pClassNames) {
    mRestResourceClassNames = pClassNames;
  }

  public void setNucleusRestResources(String[] pComponentNames) {
    mNucleusRestResources = pComponentNames;
  }

  public Class<?>[] getRestResourceClasses() throws ClassNotFoundException {
    Class<?>[] classes = new Class<?>[mRestResourceClassNames.length];
    for (int i = 0; i < classes.length; i++) {
      classes[i] = Class.forName(mRestResourceClassNames[i], false, getClass().getClassLoader());
    }
    return classes;
  }

  public Map<String, Class<?>> getNucleusRestResourceClasses() {
    Map<String, Class<?>> classes = new TreeMap<String, Class<?>>();
    for (String name : mNucleusRestResources) {
      classes.put(name, getNucleus().resolveName(name).getClass());
    }
    return classes;
  }

  public void setResourceHolders(Map<String, Object> pResourceHolders) {
    mResourceHolders = pResourceHolders;
  }

  @Override
  public void doStartService() throws Exception {
    doScanEndpoints();
  }

  protected void doScanEndpoints() throws ClassNotFoundException {
    Map<String, String> endpoints = new TreeMap<String, String>();
    Map<String, String> publicEndpoints = new TreeMap<String, String>();
    Map<String, String> endpointsById = new TreeMap<String, String>();
    Map<String, Map<String, String>> endpointsByPath = new TreeMap<String, Map<String, String>>();
    Map<String, Object> holders = new TreeMap<String, Object>();
    Class<?>[] classes = getRestResourceClasses();
    for (Class<?> resourceClass : classes) {
      scan(resourceClass, endpoints, publicEndpoints, endpointsById, endpointsByPath);
      holders.put(resourceClass.getName(), resourceClass);
    }
    Map<String, Class<?>> components = getNucleusRestResourceClasses();
    for (Map.Entry<String, Class<?>> component : components.entrySet()) {
      scan(component.getValue(), endpoints, publicEndpoints, endpointsById, endpointsByPath);
      holders.put(component.getKey(), component.getValue());
    }
    mEndpointsMap = endpoints;
    mPublicEndpointsMap = publicEndpoints;
    mEndpointsByIdMap = endpointsById;
    mEndpointsByPathMap = endpointsByPath;
    setResourceHolders(holders);
  }

  private static void scan(Class<?> pClass, Map<String, String> pEndpoints, Map<String, String> pPublicEndpoints,
      Map<String, String> pEndpointsById, Map<String, Map<String, String>> pEndpointsByPath) {
    // In this stub every public method declared on the class becomes a GET endpoint under the
    // class's simple name in lower case, whatever its annotations. JAX-RS instead takes a
    // resource's path and HTTP method from annotations such as @Path and @GET.
    String path = "/" + pClass.getSimpleName().toLowerCase();
    Map<String, String> byMethod = new TreeMap<String, String>();
    for (Method method : pClass.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers())) {
        String id = pClass.getName() + "." + method.getName();
        String endpoint = "GET " + path + "/" + method.getName() + " -> " + id + "()";
        pEndpoints.put(id, endpoint);
        pPublicEndpoints.put(id, endpoint);
        pEndpointsById.put(id, endpoint);
        byMethod.put(method.getName(), endpoint);
      }
    }
    pEndpointsByPath.put(path, byMethod);
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("RestResourceRegistry " + getName());
    for (String endpoint : mEndpointsMap.values()) {
      text.append("\n  ").append(endpoint);
    }
    return text.toString();
  }
}
