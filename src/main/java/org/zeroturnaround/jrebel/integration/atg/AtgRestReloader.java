package org.zeroturnaround.jrebel.integration.atg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

/**
 * Collects classes reported by class reload events. Only when the next request arrives does it
 * rescan the REST endpoints, and only for those classes.
 */
public class AtgRestReloader {

	private final JrRestResourceRegistry restResourceRegistry;

	// We use a set to prevent duplicate entries, as we don't need to rescan after each reload
	// The idea is that we only rescan endpoints when actual request happens.
	// This way we spare reflection on the hot reloading of classes.
	private volatile Set<Class<?>> changedClasses = Collections.<Class<?>> newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

	private final ClassEventListenerAdapter classEventListener = new ClassEventListenerAdapter() {

		@Override
		public void onClassEvent(int eventType, Class<?> klass) {
			changedClasses.add(klass);
		}
	};

	private final RequestListenerAdapter requestListener = new RequestListenerAdapter() {
		@Override
		public void beforeRequest() {
			// The emptiness check keeps requests with no pending reloads free of any rescan work.
			if (!changedClasses.isEmpty()) reloadRestEndpoints();
		}
	};

	public AtgRestReloader(JrRestResourceRegistry restResourceRegistry) {
		this.restResourceRegistry = restResourceRegistry;

		// Weak listener references are passed so these registrations do not keep this object
		// alive.
		RequestIntegrationFactory.getInstance().addRequestListener(requestListener.weak);
		ReloaderFactory.getInstance().addClassReloadListener(classEventListener.weak);
	}

	/**
	 * Replacing the set before rescanning means classes reloaded during the scan go into the new
	 * set and are picked up by the next request.
	 */
	private synchronized void reloadRestEndpoints() {
		// Swap in a fresh set before rescanning
		Set<Class<?>> classesToRescan = changedClasses;
		changedClasses = Collections.<Class<?>> newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
		// rescan
		restResourceRegistry.jrReScanEndpoints(classesToRescan);
	}


	// We filter endpoints and method arrays to limit reflection
	public static Class<?>[] filterReloaded(Class<?>[] original, Set<?> reloaded) {
		if (original == null) return null;
		List<Class<?>> filtered = new ArrayList<Class<?>>();
		for (Class<?> clazz : original) {
			if (reloaded.contains(clazz)) filtered.add(clazz);
		}
		return filtered.toArray(new Class[0]);
	}

	/**
	 * Keeps only the entries whose class is among the reloaded ones. The original map is not
	 * modified.
	 */
	public static Map<String, Class<?>> filterReloaded(Map<String, Class<?>> original, Set<?> reloaded) {
		Map<String, Class<?>> filtered = new HashMap<String, Class<?>>();
		for (Map.Entry<String, Class<?>> entry : original.entrySet()) {
			if (reloaded.contains(entry.getValue())) filtered.put(entry.getKey(), entry.getValue());
		}
		return filtered;
	}

	// below utility methods for merging two states of rest registry into one

	public static <K, V> void mergeNewStateIntoOld(Map<K, V> originalState, Map<K, V> newState) {
		for (Map.Entry<K, V> entry : newState.entrySet()) {
			originalState.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Merges per path. For a path known to both, the inner endpoint maps are merged key by key. A
	 * new path takes the inner map from newState as it is.
	 */
	public static <V> void mergeEndpointPaths(final Map<String, Map<String, V>> originalState,
			final Map<String, Map<String, V>> newState) {
		for (Map.Entry<String, Map<String, V>> entry : newState.entrySet()) {
			if (originalState.containsKey(entry.getKey())) {
				// merge endpoints for this path string
				mergeNewStateIntoOld(originalState.get(entry.getKey()), entry.getValue());
			}
			else {
				// no such path registered yet, simple put
				originalState.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
