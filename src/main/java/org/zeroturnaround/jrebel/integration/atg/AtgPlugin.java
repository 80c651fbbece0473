/*
 * Registers JRebel class processors for ATG Nucleus, servlet, repository and launcher classes, and
 * reports the plugin's metadata. The plugin is enabled only when the atg.nucleus.Nucleus class
 * resource can be found. preinit binds each processor to a fully qualified ATG class name; all but
 * two are bound through the plugin's own class loader. PROPERTY_FILE_RESOURCE_MONITOR is read
 * once, when the class initializes, and AtgNucleusReloader uses it to choose how to watch
 * directories of .properties files.
 */
package org.zeroturnaround.jrebel.integration.atg;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.integration.atg.cbp.AppLauncherCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.ConfigurationFileSystemsCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.DynamoEnvCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.GSARepositoryCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.GenericServiceCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.MultiRootNameResolverCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.PropertyConfigurationCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.RestResourceRegistryCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.SecurityServletCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.SimpleComponentStateCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.TableCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.TemplateParserCBP;
import org.zeroturnaround.jrebel.integration.atg.cbp.UnsynchronizedHashtableCBP;

/**
 * JRebel plugin for Nucleus.
 */

public class AtgPlugin implements Plugin {

  public static final String PRODUCT_PREFIX = "ATG";
  
  /**
   * The value comes from the rebel.atg_property_resource_monitor setting and defaults to
   * EnvironmentUtil.isWindows(). When it is true, AtgNucleusReloader wraps each directory watcher
   * in a WrappedWatcher, which also checks each known file for changes itself.
   */
  public static final boolean PROPERTY_FILE_RESOURCE_MONITOR = ConfigurationFactory.getInstance().getBoolean("rebel.atg_property_resource_monitor", EnvironmentUtil.isWindows());

  /**
   * {@inheritDoc}
   */
  @Override
  public void preinit() {
    // This loader is passed to most registrations below, so those processors are bound through the
    // class loader that loaded the plugin.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "atg.nucleus.PropertyConfiguration", new PropertyConfigurationCBP());
    // SecurityServlet is processed only when rebel.enable_test_hacks is set; otherwise no
    // processor is registered for that class.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      integration.addIntegrationProcessor(cl, "atg.servlet.pipeline.SecurityServlet", new SecurityServletCBP());
    }
    integration.addIntegrationProcessor(cl, "atg.nucleus.ConfigurationFileSystems", new ConfigurationFileSystemsCBP());
    integration.addIntegrationProcessor(cl, "atg.core.util.UnsynchronizedHashtable", new UnsynchronizedHashtableCBP());

    integration.addIntegrationProcessor(cl, "atg.nucleus.SimpleComponentState", new SimpleComponentStateCBP());
    integration.addIntegrationProcessor(cl, "atg.nucleus.GenericService", new GenericServiceCBP());
    integration.addIntegrationProcessor(cl, "atg.nucleus.MultiRootNameResolver", new MultiRootNameResolverCBP());

    // This registration and the one for RestResourceRegistry use the overload without a class
    // loader argument, unlike the other registrations.
    integration.addIntegrationProcessor("atg.nucleus.servlet.NucleusServlet", new NucleusServletCBP());

    integration.addIntegrationProcessor("atg.service.jaxrs.RestResourceRegistry", new RestResourceRegistryCBP());

    integration.addIntegrationProcessor(cl, "atg.adapter.gsa.GSARepository", new GSARepositoryCBP());
    integration.addIntegrationProcessor(cl, "atg.adapter.gsa.xml.TemplateParser", new TemplateParserCBP());
    integration.addIntegrationProcessor(cl, "atg.adapter.gsa.Table", new TableCBP());

    integration.addIntegrationProcessor(cl, "atg.nucleus.DynamoEnv", new DynamoEnvCBP());
    integration.addIntegrationProcessor(cl, "atg.applauncher.AppLauncher", new AppLauncherCBP());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The check uses only the resource lookup through crs and ignores the cl argument, so the
    // class is found without being loaded.
    return crs.getClassResource("atg.nucleus.Nucleus") != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return "atg_plugin";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "ATG plugin";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDescription() {
    return "<li>The plugin reinitializes ATG Nucleuses when the Nucleus elements Java class file has changed.</li>" +
           "<li>It also re-reads the values from the properties file in the reloading process. So that when "
           + "Nucleuses have new connections then they will be initialized and if they have new properties values then "
           + "those will also be there.</li>";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAuthor() {
    // No author or website is given, so both getters return null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getWebsite() {
    return null;
  }
}
