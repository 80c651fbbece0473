package org.zeroturnaround.jrebel.integration.atg;

/**
 * Implemented by GSA repositories so the reloader can rebuild one from its config files.
 */
public interface JrGSARepository {

	// For full reload of the repository
	void jrReload();
}
