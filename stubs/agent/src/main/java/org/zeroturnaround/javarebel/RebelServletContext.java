// Part of the stand-in for the class-reloading agent.
package org.zeroturnaround.javarebel;

import javax.servlet.ServletContext;

/** A servlet context whose web resources the rebel.xml web links may remap. */
public interface RebelServletContext extends ServletContext {
}
