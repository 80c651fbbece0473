/*
 * Wraps a reflective method call. While the AtgNucleusReloader reload monitor is active, an
 * addLogListener call that would register a listener instance the ApplicationLoggingSender already
 * holds is dropped and returns null. All other calls go straight to Method.invoke.
 */
package org.zeroturnaround.jrebel.integration.atg;

import atg.nucleus.logging.ApplicationLoggingSender;
import atg.nucleus.logging.LogListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class SimpleComponentStateHelper {

	// While a service reload is active, skips adding a log listener that is already registered
	public static Object invoke(Method method, Object obj, Object[] args) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		boolean isReloading = MonitorUtil.isActive(AtgNucleusReloader.RELOAD_MONITOR_KEY);
		if (isReloading && addsDuplicateLogger(method, obj, args)) {
			return null;
		} else {
			return method.invoke(obj, args);
		}
	}

	private static boolean addsDuplicateLogger(Method method, Object obj, Object[] args) {
		// Only single-argument addLogListener calls on an ApplicationLoggingSender are checked;
		// any other method counts as no duplicate.
		if ("addLogListener".equals(method.getName()) && args.length == 1 && (obj instanceof ApplicationLoggingSender)) {
			LogListener[] logListeners = ((ApplicationLoggingSender) obj).getLogListeners();
			return contains(logListeners, args[0]);
		} else {
			return false;
		}
	}

	private static boolean contains(Object[] collection, Object toCheck) {
		// A null listener array counts as not containing the listener.
		if (collection != null) {
			for (Object elem : collection) {
				// Identity comparison: an equal but distinct listener instance is still added.
				if (elem == toCheck) {
					return true;
				}
			}
		}
		return false;
	}
}
