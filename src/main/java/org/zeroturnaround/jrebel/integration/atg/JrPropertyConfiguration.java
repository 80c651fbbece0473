/*
 * Interface exposing a configuration's property files and its relative and absolute Properties,
 * plus jrClearState to reset it.
 */
package org.zeroturnaround.jrebel.integration.atg;

import atg.nucleus.PropertyConfigurationFile;

import java.util.Properties;

public interface JrPropertyConfiguration {
	
	PropertyConfigurationFile[] getPropertyConfigurationFiles();

	void jrClearState();

	public Properties getProperties();
	
	public Properties getAbsoluteProperties();

}
