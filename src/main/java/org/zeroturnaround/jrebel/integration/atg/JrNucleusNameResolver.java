/*
 * Interface for fetching the Nucleus Configuration of a service name.
 */
package org.zeroturnaround.jrebel.integration.atg;

import atg.nucleus.Configuration;

public interface JrNucleusNameResolver {

	Configuration getConfiguration(String serviceName);

}
