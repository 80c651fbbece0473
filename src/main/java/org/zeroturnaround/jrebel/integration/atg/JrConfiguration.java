package org.zeroturnaround.jrebel.integration.atg;

/**
 * JRebel adapter interface for configuration objects.
 */
public interface JrConfiguration {
    /**
     * Clears the configuration object's state.
     */
    public void jrClearState();
}
