package org.zeroturnaround.jrebel.integration.atg;

/**
 * Implemented by GSA tables so stale properties can be removed.
 */
public interface JrTable {

	// For cleaning up old properties on table re-generation
	void jrRemoveProperty(String propertyName);
}
