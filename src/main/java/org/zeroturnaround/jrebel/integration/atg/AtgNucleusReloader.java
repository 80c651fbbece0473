package org.zeroturnaround.jrebel.integration.atg;

import atg.core.util.BeanUtils;
import atg.naming.NameResolver;
import atg.nucleus.Configuration;
import atg.nucleus.Nucleus;
import atg.nucleus.PropertyConfiguration;
import atg.nucleus.PropertyConfigurationFile;
import atg.nucleus.SimpleComponentState;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;
import atg.vfs.file.LocalFile;
import atg.vfs.file.LocalFileSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.ServletIntegration;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Plugin for JRebel that reconfigures existing ATG Nucleus objects.
 * <p>
 * ATG Nucleus is an object management implementation, in which beans (Nucleus objects) are configured using .properties
 * files (configuration or configpath folders). Each Nucleus object gets configured either once (child
 * services are not reconfigured automatically) or in a scoped manner (when the registered config hierarchy may change
 * when browsing).
 * </p>
 */
public class AtgNucleusReloader {

  protected static final Logger jrLogger = LoggerFactory.getLogger("ATG");

  /**
   * Maps each reloadable service class to the Nucleus service names configured with it. Weak keys
   * let a discarded class drop out together with its name set. Reads and updates of a name set are
   * done while holding this map's lock.
   */
  private static final Map<Class<?>, Set<String>> classForNucleusService = Collections
      .synchronizedMap(new WeakHashMap<Class<?>, Set<String>>());

  /**
   * Read reflectively from ATG's BeanUtils. Entries are removed after a class reload so that bean
   * introspection runs again on the new class. If the field can't be read, this is a private empty
   * map and removals have no effect.
   */
  private static final Map<Class<?>, ?> beanInfoCache = getMapField(BeanUtils.class, "sBeanInfoCache");

  /**
   * ATG's per-class descriptor cache in SimpleComponentState. It is cleared per reloaded class for
   * the same reason as beanInfoCache.
   */
  private static final Map<Class<?>, ?> classDescriptors = getMapField(SimpleComponentState.class, "sClassDescriptors");

  /**
   * Classes reported by the reload listener. They are drained on the next request, so a reload in
   * any thread takes effect inside a request where a Dynamo request may be available.
   */
  private static final Set<Class<?>> classEvents = Collections.synchronizedSet(new HashSet<Class<?>>());

  // Mapping from property-file-system root directories to the watchers for them.
  private static final Map<String, Watcher> configWatchers = new HashMap<String, Watcher>();

  /**
   * Limits how often the per-request class check runs, so a request only walks every registered
   * class when the throttler allows it.
   */
  private static final ReRunThrottler throttler = new ReRunThrottler();

  public static final String RELOAD_MONITOR_KEY = "ATG-Service-Reload";

  public static final RequestListener REQUEST = new RequestListener() {

    @Override
    public boolean rawRequest(Object context, Object request, Object response) {
      // do automatic class checking for services first sounds logical
      synchronized (classForNucleusService) {
        // The class check comes before processEvents, so the class events it produces are handled
        // in this same request.
        if (!throttler.shouldThrottle()) {
          for (Class<?> aClass : classForNucleusService.keySet()) {
            ReloaderFactory.getInstance().checkAndReload(aClass);
          }
        }
      }

      // ATG specific
      DynamoHttpServletRequest dsr = ServletUtil.getCurrentRequest();
      // The monitor key stays entered around reloading, and exit is in finally so it is left even
      // when a reload throws.
      try {
        MonitorUtil.enter(RELOAD_MONITOR_KEY);
        processEvents(context, request, response);
        AtgRepositoryReloader.checkAndReload();
      } finally {
        MonitorUtil.exit(RELOAD_MONITOR_KEY);
        // This is null when no ATG request existed before this call. Any request that
        // getDynamoRequest set up during reloading is then removed, so it doesn't stay on the
        // thread or in the servlet request.
        if (dsr == null) {
          // the request didn't have a ATG request before, remove it now
          // so we don't leak anything.
          ServletUtil.setCurrentRequest(null);
          // same with the ATG request attribute in the servlet request
          if (request instanceof ServletRequest) {
            ((ServletRequest) request).removeAttribute("atg.servlet.request");
          }
        }
      }
      // Always returns false, so the request carries on to the application.
      return false;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void requestFinally() {
    }

    @Override
    public int priority() {
      return 0;
    }
  };

  /**
   * In case somebody implements own ConfigurationSystems which uses LocalFileSystem for storing
   * configuration sources, verifies the root directories for registering watches for changed and added
   * files in them.
   */
  public static void registerConfigSystemMonitors(VirtualFileSystem[] fileSystems) {
    // The Throwable is only logged, to record the caller's stack. Nothing is thrown.
    jrLogger.debug("init from " + Thread.currentThread().getName(), new Throwable());

    PathFilter propertiesFilter = new PathFilter() {

      @Override
      public boolean accept(String path) {
        return path.endsWith(".properties");
      }
    };

    for (VirtualFileSystem vfs : fileSystems) {
      if (vfs instanceof LocalFileSystem) {
        File rootDir = ((LocalFileSystem) vfs).getRootDir();
        // A directory is watched at most once, keyed by its path string. A missing root or a
        // non-directory root is skipped.
        if (rootDir != null && rootDir.isDirectory() && !configWatchers.containsKey(rootDir.toString())) {
          jrLogger.info("Monitoring '{}' for .properties file events", rootDir);
          registerWatcher(propertiesFilter, rootDir);
        }
      } else if (vfs instanceof RebelClasspathFileSystem) {
        ClassLoader nucleusCL = ((RebelClasspathFileSystem) vfs).getClassLoader();
        try {
          // Every rebel.xml visible to the Nucleus loader adds its classpath directories as
          // watched roots.
          Enumeration<URL> resources = nucleusCL.getResources("rebel.xml");
          while (resources.hasMoreElements()) {
            // A null result means that rebel.xml gives no sources, and it is skipped.
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(
                resources.nextElement());
            if (sources != null) {
              for (RebelSource rs : sources) {
                File dir = rs.getDir();
                if (!configWatchers.containsKey(dir.toString())) {
                  jrLogger.info("Monitoring '{}' for .properties file events", dir);
                  registerWatcher(propertiesFilter, dir);
                }
              }
            }
          }

        } catch (IOException e) {
          jrLogger.error("Can't find rebel sources to monitor", e);
        }
      }
    }
  }

  private static void registerWatcher(PathFilter propertiesFilter, File rootDir) {
    Watcher watcher;
    if (AtgPlugin.PROPERTY_FILE_RESOURCE_MONITOR) {
      // With resource monitoring on (the default on Windows), each file is also polled, because
      // directory events alone can be lost there.
      watcher = new WrappedWatcher(rootDir, DirWatcher.make(rootDir, propertiesFilter));
    } else {
      watcher = DirWatcher.make(rootDir, propertiesFilter);
    }
    configWatchers.put(rootDir.toString(), watcher);
  }

  /**
   * Records which service names use the configured class, so that a later change to that class
   * reloads those services.
   */
  public static void registerConfiguration(PropertyConfiguration conf) {
    Class<?> clazz = conf.getServiceClass();
    // Plain Object services and classes JRebel can't reload are not tracked.
    if (clazz == Object.class || !ReloaderFactory.getInstance().isReloadableClass(clazz)) {
      return;
    }

    // The cast assumes every PropertyConfiguration here has been made a JrPropertyConfiguration.
    // The files are only used for the log message.
    PropertyConfigurationFile[] configFiles = ((JrPropertyConfiguration) conf).getPropertyConfigurationFiles();

    synchronized (classForNucleusService) {
      Set<String> services = classForNucleusService.get(clazz);
      if (services == null) {
        services = new HashSet<String>();
        classForNucleusService.put(clazz, services);
      }
      // add returns false for a name that is already registered, so each name is logged only once.
      if (services.add(conf.getServiceName())) {
        jrLogger.info("Registered class " + MiscUtil.identityToString(clazz) + " for service " + conf.getServiceName()
            + " with configuration sources " + Arrays.toString(configFiles));
      }
    }

  }

  public static final ClassEventListener RELOAD = new ClassEventListener() {

    @Override
    public int priority() {
      // A very low priority, so this listener runs after the other class listeners. It only queues
      // the class.
      return -1000000;
    }

    @Override
    public void onClassEvent(int eventType, Class<?> clazz) {
      synchronized (classEvents) {
        classEvents.add(clazz);
      }
    }
  };

  static {
    // Both listeners are registered through weak wrappers, so the framework doesn't hold them
    // strongly.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(RELOAD));
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(REQUEST));
  }


  /**
   * Reloads every service whose class changed, and then every service whose .properties file was
   * added or changed. A service is reloaded at most once per call.
   */
  private static void processEvents(Object context, Object request, Object response) {
    List<Class<?>> reloadedClasses;
    synchronized (classEvents) {
      // Takes a snapshot and clears the set under the lock, so classes queued while reloading wait
      // for the next request.
      reloadedClasses = new ArrayList<Class<?>>(classEvents);
      classEvents.clear();
    }

    Set<String> reloaded = new HashSet<String>();
    for (Class<?> clazz : reloadedClasses) {
      beanInfoCache.remove(clazz);
      classDescriptors.remove(clazz);

      for (String serviceName : getServices(clazz)) {
        if (reloaded.add(serviceName)) {
          reloadService(serviceName, context, request, response);
        }
      }
    }

    // handle config file changes
    for (Watcher configSystemWatcher : configWatchers.values()) {
      // A watcher path is relative to its root, e.g. "atg/Foo.properties" gives the service
      // "/atg/Foo".
      for (String path : configSystemWatcher.getAddedOrChangedPaths()) {
        VirtualPath propertiesFile = new VirtualPath(path, "/");
        // GLOBAL.properties changes are only reported and not applied.
        if (propertiesFile.getName().equals("GLOBAL.properties")) {
          String contextPath = '/' + propertiesFile.getParent().getPath("/");
          jrLogger.warn("Reloading '{}' is not supported", propertiesFile.getName());
          // do not know how to reload GLOBALs
        } else {
          String serviceName = '/' + path.replace(".properties", "");
          jrLogger.info("Reloading service {} due to added/changed config '{}'", serviceName, path);
          if (reloaded.add(serviceName)) {
            reloadService(serviceName, context, request, response);
          }
        }
      }
    }
  }

  /**
   * Returns a copy, so callers can iterate without holding the lock while registration goes on.
   */
  private static List<String> getServices(Class<?> clazz) {
    // set might change if someone does the config lookup before the first
    // request
    synchronized (classForNucleusService) {
      Set<String> services = classForNucleusService.get(clazz);
      if (services != null) {
        return new ArrayList<String>(services);
      } else {
        return Collections.<String> emptyList();
      }
    }
  }

  /**
   * Re-reads the service's configuration and applies it to the live object that the name resolves
   * to. If the object or its configuration is not found, this returns without changing anything.
   */
  private static void reloadService(String serviceName, Object context, Object request, Object response) {
    Nucleus nucleus = Nucleus.getGlobalNucleus();
    // Horrible, even the DynamoHttpServletRequest itself falls back to global if not set,
    // so to avoid that we keep our own reference.
    NameResolver resolver = nucleus;
    DynamoHttpServletRequest dsr = getDynamoRequest(context, request, response);
    if (dsr != null) {
      // When a Dynamo request exists, names resolve through it, so request- and session-scoped
      // components are reached as well as global ones.
      resolver = dsr;
    }

    // Technically, name resolver will resolve to the correct sub nucleus as each config will
    // resolve it's own path to the Nucleus instance
    Object target = resolver.resolveName(serviceName);

    if (target == null) {
      jrLogger.debug("Object '{}' not found for configuring", serviceName);
      return;
    }

    jrLogger.trace("Reconfiguring service '{}' object {}", serviceName, MiscUtil.identityToString(target));

    // try to handle scoping
    Configuration config = getRequestSpecificConfiguration(serviceName, dsr);
    // Null means there is no request or no scoped resolver, so the global configuration finder is
    // used.
    if (config == null) {
      // if it's not found use the default, it should then simply point to the last read configs
      // which triggered this RELOAD -specially with transparent path remapping
      config = nucleus.getConfigurationFinder().findConfiguration(serviceName, true, serviceName, nucleus);
      jrLogger.trace("Using global config for service '{}'", serviceName);
    }
    if (config == null) {
      jrLogger.debug("Configuration for service {} not found", serviceName);
    } else {
      jrLogger.info("Reloading service {}", serviceName);
      if (config instanceof JrPropertyConfiguration) {
        // Property files are re-read before configureService, otherwise the old cached values
        // would be applied.
        reconfigureProperties((JrPropertyConfiguration) config);
      }
      config.configureService(target, resolver, nucleus);
    }
  }

  private static void reconfigureProperties(JrPropertyConfiguration config) {
    jrLogger.trace("Old properties {}", config.getProperties());
    Map<?, ?> propertiesCache = (Map<?, ?>) ReflectionUtil.getFieldValue(PropertyConfigurationFile.class,
        "sVirtualFileToPropertiesCache");
    for (PropertyConfigurationFile f : config.getPropertyConfigurationFiles()) {
      // Kind of dirty, but the file cache must be cleared differently for scope service...
      if (f.getFile() instanceof RebelClasspathFileSystem.ClasspathFile
          || (f.getFile() instanceof LocalFile && f.getFile().exists())) {
        // A file's cached entry is only dropped for classpath files and existing local files.
        propertiesCache.remove(f.getFile());
      }
      jrLogger.info("Update configuration from {}", f);
      ReflectionUtil.invoke(f, "readPropertiesFile", (Object[]) null);
      ReflectionUtil.invoke(f, "configureProperties", config.getProperties(), config.getAbsoluteProperties());
    }
    // Clears state held in the configuration object, so the next read uses the new properties.
    config.jrClearState();
    jrLogger.trace("New properties {}", config.getProperties());
  }

  private static DynamoHttpServletRequest getDynamoRequest(Object context, Object request, Object response) {
    DynamoHttpServletRequest dsr = null;
    // All three arguments must be servlet types. Otherwise, or if the lookup fails, the thread's
    // current ATG request is used.
    if (context instanceof ServletContext && request instanceof ServletRequest && response instanceof ServletResponse) {
      try {
        dsr = ServletUtil.getDynamoRequest((ServletContext) context, (ServletRequest) request,
            (ServletResponse) response);
      } catch (Exception e) {
        jrLogger.trace("getDynamoRequest failed, trying other options", e);
      }
    }
    if (dsr == null) {
      dsr = ServletUtil.getCurrentRequest();
    }
    return dsr;
  }

  private static Configuration getRequestSpecificConfiguration(String serviceName, DynamoHttpServletRequest dynamoRequest) {
    if (dynamoRequest != null) {
      JrNucleusNameResolver r;
      Object resolveNameHelper;
      // When the system and global Nucleus are the same instance, the single-scope resolver fields
      // are used. Otherwise the multi-scope ones are used.
      if (Nucleus.getSystemNucleus() == Nucleus.getGlobalNucleus()) {
        // single scope
        r = (JrNucleusNameResolver) ReflectionUtil.getFieldValue(dynamoRequest, "mResolver");
        resolveNameHelper = ReflectionUtil.getFieldValue(dynamoRequest, "mResolveNameHelper");
      } else {
        // multiscope
        r = (JrNucleusNameResolver) ReflectionUtil.getFieldValue(dynamoRequest, "mMultiResolver");
        resolveNameHelper = ReflectionUtil.getFieldValue(dynamoRequest, "mMultiNucleusResolveNameHelper");
      }

      // prefer the resolver held by the name helper, if there is one
      if (resolveNameHelper != null) {
        r = (JrNucleusNameResolver) ReflectionUtil.getFieldValue(resolveNameHelper, "mMultiScopeNameResolver");
      }
      if (r != null) {
        return r.getConfiguration(serviceName);
      } else {
        // it would have to be there, if the global one is, but if there is no request the fallback is global nucleus
        // which will have to be handled in the calling method
        jrLogger.info("Configuration for '{}' not found from {}", serviceName, MiscUtil.identityToString(dynamoRequest));
      }
    }
    return null;
  }

  /**
   * Returns the static map, or an empty private map when the field can't be read, so callers never
   * get null.
   */
  private static Map<Class<?>, ?> getMapField(Class<?> from, String field) {
    Map<Class<?>, ?> map;
    try {
      Field f = from.getDeclaredField(field);
      f.setAccessible(true);
      map = (Map<Class<?>, ?>) f.get(null);
    } catch (Exception e) {
      jrLogger.errorEcho("Failed to get " + field + " from ATG " + from, e);
      // This fallback keeps class reloading working without ATG's cache being cleared.
      map = new HashMap<Class<?>, Object>();
    }
    return map;
  }

  /*
   * We monitor property configuration files with MonitoredResource instead to provide stat fallback to DirWatcher.
   * Events can be "lost" with DirWatcher on windows.
   */
  private static class WrappedWatcher implements Watcher {

    final File rootDir;

    final Watcher delegate;

    final Map<String, MonitoredResource> resourceMap = new ConcurrentHashMap<String, MonitoredResource>();

    public WrappedWatcher(File rootDir, Watcher delegate) {
      this.rootDir = rootDir;
      this.delegate = delegate;

      // Every path already known when the watcher is created is polled from the start.
      for (String path : delegate.getPaths()) {
        monitorPath(path);
      }
    }

    /**
     * @param path
     *          relative path to rootDir
     */
    private void monitorPath(String path) {
      // A path is registered once. Later events for it are handled by its resource's modified
      // check.
      if (!resourceMap.containsKey(path)) {
        File file = new File(rootDir, path);
        resourceMap.put(path, new MonitoredResource(new FileResource(file)));
        jrLogger.info("Monitor file {} with MonitoredResource", file);
      }
    }

    @Override
    public boolean hasChanged() {
      return delegate.hasChanged();
    }

    @Override
    public Set<String> getPaths() {
      return delegate.getPaths();
    }

    @Override
    public Set<String> getAddedOrChangedPaths() {
      Set<String> monitorPaths = new HashSet<String>();
      // First check paths with MonitoredResource
      for (Map.Entry<String, MonitoredResource> entry : resourceMap.entrySet()) {
        if (entry.getValue().modified()) {
          monitorPaths.add(entry.getKey());
          jrLogger.trace("Monitored path {} has changed. {}", entry.getKey(), entry.getValue().toString());
        }
      }

      // Then check paths with DirWatcher for new files
      Set<String> eventPaths = delegate.getAddedOrChangedPaths();
      // Paths seen by both sources are reported once. This returns a union of the two sources with
      // no duplicates.
      eventPaths.removeAll(monitorPaths);
      for (String eventPath : eventPaths) {
        monitorPath(eventPath);
        monitorPaths.add(eventPath);
        jrLogger.trace("Monitored path {} has changed", eventPath);
      }

      if (!monitorPaths.isEmpty()) {
        jrLogger.info("Changed or added paths in directory {} : {}", rootDir, monitorPaths);
      } else {
        jrLogger.info("No changed or added paths in directory {}", rootDir);
      }
      return monitorPaths;
    }
  }

  /**
   * Get the real path for a module & configPath combo path, if it is indeed remapped.
   * 
   * @param moduleName
   *          name of the module
   * @param configPath
   *          config path under the module
   * @param resourcePath
   *          the already resolved path
   * @param servletContext
   *          the servlet context of the web application
   * @param isStandalone
   *          whether remapping lookup is skipped
   */
  public static String processConfigPath(String moduleName, String configPath, String resourcePath,
                                         ServletContext servletContext, boolean isStandalone) {

    jrLogger.trace("Module '{}' path '{}' resolved to '{}'", moduleName, configPath, resourcePath);
    // Remapping is only looked up for Rebel-wrapped contexts, and not in standalone mode.
    if (!isStandalone && servletContext instanceof RebelServletContext) {
      ServletIntegration integration = ServletIntegrationFactory.getInstance();
      RebelServletContext rebelServletContext = (RebelServletContext) servletContext;

      String resourceURI = getAtgResourcePath(moduleName, configPath);

      try {
        URL url = integration.getResource(rebelServletContext, resourceURI);
        URL transparentUrl = integration.getTransparentResource(rebelServletContext, resourceURI);
        jrLogger.trace("Checking for remapped config, transparent servlet resource URL'{}' and found url '{}' ",
            transparentUrl, url);
        // A URL equal to the transparent one means the resource isn't remapped, so the resolved
        // path is kept.
        if (url == null || url.equals(transparentUrl)) {
          // no url or just the resource url
          return resourcePath;
        } else {
          String realPath = integration.getRealPath(rebelServletContext, resourceURI);
          if (realPath == null) {
            return resourcePath;
          }
          jrLogger.info("Replaced '{}' with remapped path '{}'", resourcePath, realPath);
          return realPath;
        }
      } catch (MalformedURLException e) {
        jrLogger.error("Error encountered parsing URL", e);
        return resourcePath;
      }
    } else {
      return resourcePath;
    }
  }

  private static String getAtgResourcePath(String moduleName, String configPath) {
    // For example, module "Foo.Bar" with path "config" gives "/WEB-INF/ATG-INF/Foo/Bar/config".
    String modulePath = moduleName.replace('.', '/');
    return "/WEB-INF/ATG-INF/" + modulePath + "/" + configPath;
  }


}
