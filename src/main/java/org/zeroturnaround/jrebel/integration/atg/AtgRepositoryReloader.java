/*
 * Watches the XML definition files of GSA repositories and reloads every repository that uses a
 * file once that file changes. registerRepository expands each XMLFile into its source files and
 * records each one in three static maps keyed by the VirtualFile: the last seen timestamp, a
 * MonitoredResource when the path is an existing local file, and the set of repositories reading
 * it. checkAndReload, unless throttled, scans those files and runs jrReload on the affected
 * repositories between enter and exit of the GSA_RELOAD monitor. Several helpers check isActive,
 * so during such a reload existing item descriptors and tables are reused and properties that were
 * not re-added are removed.
 */
package org.zeroturnaround.jrebel.integration.atg;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSARepository;
import atg.adapter.gsa.Table;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.vfs.VirtualFile;
import atg.vfs.file.LocalFile;
import atg.vfs.zip.ZipVirtualFile;
import atg.xml.XMLFile;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.support.FileResource;

public class AtgRepositoryReloader {

	protected static final Logger jrLogger = LoggerFactory.getLogger("ATG");

	/**
	 * Monitor key that marks a repository reload in progress; enter, exit and isActive all pass it
	 * to MonitorUtil.
	 */
	public static final String GSA_RELOAD = "GSA_RELOAD";

	/**
	 * Shared by every checkAndReload call; when it says to throttle, that call returns without
	 * checking any file.
	 */
	private final static ReRunThrottler THROTTLER = new ReRunThrottler();

	/**
	 * Last modification time per registered file. It is compared only for files without a
	 * MonitoredResource, and insertion order sets the order in which files are checked.
	 */
	private static Map<VirtualFile, Long> timestamps = new LinkedHashMap<VirtualFile, Long>();
	/**
	 * Holds entries only for files whose path resolved to an existing regular file at first
	 * registration; for these, modified() replaces the timestamp comparison.
	 */
	private static Map<VirtualFile, MonitoredResource> monitoredResources =
			new LinkedHashMap<VirtualFile, MonitoredResource>();

	/**
	 * Repositories reading each file, kept in registration order so they reload in that order.
	 * Every key in timestamps is also a key here, because registerFile fills both maps in the same
	 * call.
	 */
	private static Map<VirtualFile, HashSet<GSARepository>> repositories = new LinkedHashMap<VirtualFile, HashSet<GSARepository>>();

	/**
	 * A null array is only logged; null elements are skipped, and one XMLFile may add several
	 * source files.
	 */
	public static void registerRepository(GSARepository repository, XMLFile[] files) {

		if (files != null) {
			for(int i=0;i<files.length; i++) {
				if (files[i] != null) {
					VirtualFile[] sourceFiles = files[i].getSourceFiles();
					for (VirtualFile sourceFile : sourceFiles) {
						registerFile(repository, sourceFile);
					}
				}
			}
		}
		else {
			jrLogger.info("Repository '{}' with class {} has no config XML files", repository.getName(), repository.getClass());
		}
	}

	private static void registerFile(GSARepository repo, VirtualFile sourceFile) {

		// The path is computed first so the skip messages below can show it.
		final String path = toFilesystemPath(sourceFile);

		// ZipVirtualFile has no file path
		if (sourceFile instanceof ZipVirtualFile) {
			// Such files never enter the maps, so changes inside archives never trigger a reload.
			jrLogger.info("Repository '{}' file '{}' is a ZipVirtualFile, skip watching", repo.getName(), path);
			return;
		}
		// Just give feedback what this file is
		if (! (sourceFile instanceof LocalFile)) {
			jrLogger.info("Repository '{}' file '{}' is of type '{}'",
					new Object[]{repo.getName(), path, sourceFile.getClass().getName()});
		}

		// See if this repo is already registered for this file
		if (isActive() && repositories.containsKey(sourceFile)) {
			HashSet<GSARepository> repoList = repositories.get(sourceFile);
			if(repoList.contains(repo)) {
				jrLogger.trace("Repository '{}' with file '{}' is already configured", repo.getName(), path);
				return;
			}
		}

		// Outside a reload the duplicate check above is skipped, so registering again resets the
		// stored timestamp to the current value, while the set add below ignores the repeated
		// repository.
		jrLogger.infoEcho("Repository '{}' configuration file '{}'  will be monitored for changes",
				new Object[]{repo.getName(), path});
		// Register this file for timestamp checking
		timestamps.put(sourceFile, sourceFile.getLastModified());

		// If this is the first rep for file
		if (!repositories.containsKey(sourceFile)) {
			repositories.put(sourceFile, new LinkedHashSet<GSARepository>());

			// Use MonitoredResource for file that exists
			final File file = new File(path);
			// The path comes from toFilesystemPath, e.g. "file:/opt/app/repo.xml" becomes
			// "/opt/app/repo.xml"; a path that does not name an existing regular file gets no
			// MonitoredResource and falls back to timestamp comparison.
			if (file.exists() && file.isFile()) {
				monitoredResources.put(sourceFile, new MonitoredResource(new FileResource(file)));
			}
		}

		repositories.get(sourceFile).add(repo);
	}

	/**
	 * Checks every registered file once per unthrottled call and reloads each repository of a
	 * changed file.
	 */
	public static void checkAndReload() {

		if (THROTTLER.shouldThrottle()) {
			return;
		}

		for (Map.Entry<VirtualFile, Long> entry : timestamps.entrySet()) {

			final VirtualFile file = entry.getKey();
			final Long timestamp = entry.getValue();
			final String path = toFilesystemPath(file);

			jrLogger.trace("Checking file '{}' for changes...", path);

			// For monitored files, change detection is left to the MonitoredResource, and the
			// stored timestamp is never updated.
			if (monitoredResources.containsKey(file)) {
				MonitoredResource monitoredResource = monitoredResources.get(file);
				if (monitoredResource.modified()) {
					// Report change and reload all repositories using this file
					jrLogger.info("File '{}' has changed...", path);
					for (GSARepository repo : repositories.get(file)) {
						reloadRepository(repo);
					}
				}
				else {
					jrLogger.trace("File '{}' has not changed", path);
				}
			}
			else if (file.getLastModified() > timestamp) {
				// Report change and reload all repositories using this file
				jrLogger.info("File '{}' has changed...", path);
				for (GSARepository repo : repositories.get(file)) {
					reloadRepository(repo);
				}
				// Stored only after all of the file's repositories have reloaded, so the same
				// change is not reported on the next check.
				timestamps.put(file, file.getLastModified());
			}
			else {
				jrLogger.trace("File '{}' has not changed", path);
			}
		}
	}

	/**
	 * replaceAll turns every "file:/" into "/", e.g. "file:/srv/x.xml" becomes "/srv/x.xml"; other
	 * forms and null are returned unchanged.
	 */
	private static String toFilesystemPath(VirtualFile file) {
		String path = file.toExternalForm();
		if (path != null && path.startsWith("file:/")) {
			path = path.replaceAll("file:/", "/");
		}
		return path;
	}


	/**
	 * The cast requires each registered repository to implement JrGSARepository. exit runs in
	 * finally so the monitor stays balanced even if jrReload throws, and helpers see isActive true
	 * throughout the reload.
	 */
	private static void reloadRepository(GSARepository repo) {
		jrLogger.infoEcho("Reloading repository '{}' {}", new Object[]{repo.getName(),
				MiscUtil.identityToString(repo)});

		try {
			enter();
			((JrGSARepository)repo).jrReload();
		}
		finally {
			exit();
		}
	}

	public static void enter() {
		MonitorUtil.enter(GSA_RELOAD);
	}

	public static void exit() {
		MonitorUtil.exit(GSA_RELOAD);
	}

	public static boolean isActive() {
		return MonitorUtil.isActive(GSA_RELOAD);
	}

	/**
	 * During a reload, returns the repository's existing descriptor named by the element's name
	 * attribute, so it is reused. A null result, and always outside a reload, means the caller
	 * builds a new one.
	 */
	public static GSAItemDescriptor jrCreateItemDescriptor(GSARepository pRepository,
			Element pItemElement) throws RepositoryException {
		if (isActive()) {
			String name = pItemElement.getAttribute("name");
			RepositoryItemDescriptor itemDescriptor = pRepository.getItemDescriptor(name);
			if (itemDescriptor != null) {
				if (itemDescriptor instanceof GSAItemDescriptor) {
					jrLogger.info("Returning cached item descriptor {}", toString((GSAItemDescriptor)itemDescriptor));
				}
				else {
					jrLogger.info("Returning cached item descriptor {} {}", toSingleLine(itemDescriptor),
							MiscUtil.identityToString(itemDescriptor));
				}
				return (GSAItemDescriptor)itemDescriptor;
			}
			else {
				jrLogger.info("Item descriptor not found for name {} ... will be created", name);
			}
		}
		return null;
	}

	public static void logCreateItemDescriptor(GSAItemDescriptor item) {
		if (item != null) {
			jrLogger.trace("Created item {} {} in repository {}",
					new Object[]{item.getItemDescriptorName(),
					MiscUtil.identityToString(item),
					item.getRepository() != null ? item.getRepository().getRepositoryName() : null});
		}
	}

	/**
	 * Finds a table by exact, case-sensitive name among the descriptor's tables; returns null
	 * outside a reload, for a null descriptor or when no name matches.
	 */
	public static Table getExistingTable(GSAItemDescriptor descriptor, String tableName) {
		if (descriptor != null && isActive()) {
			for (Table table : descriptor.getTables()) {
				if (table.getName().equals(tableName)) {
					return table;
				}
			}
		}
		return null;
	}

	/**
	 * Maps property name to descriptor; a null table gives an empty map, and a repeated name keeps
	 * the last descriptor.
	 */
	public static Map<String, ?> getExistingTableProperties(Table table) {
		Map map = new HashMap();
		if (table != null) {
			for (GSAPropertyDescriptor propertyDescriptor : table.getPropertyDescriptors()) {
				map.put(propertyDescriptor.getName(), propertyDescriptor);
			}
		}
		return map;
	}

	/**
	 * Removes each name present in the existing map but not in the added one, e.g. existing
	 * {a,b,c} and added {b,c,d} removes only a. Each name is removed from the item descriptor, and
	 * from the table too when it is a JrTable. A RepositoryException is logged per name, and the
	 * loop continues with the next.
	 */
	public static void removeOldProperties(Table table,
			Map<String, ?> jrExistingTableProperties, Map<String, ?> jrAddedTableProperties) {
		if (jrExistingTableProperties != null && isActive()) {
			HashSet<String> keys = new HashSet<String>();
			keys.addAll(jrExistingTableProperties.keySet());
			keys.removeAll(jrAddedTableProperties.keySet());

			jrLogger.trace("Old table properties " + toSingleLine(jrExistingTableProperties));
			jrLogger.trace("New table properties " + toSingleLine(jrAddedTableProperties));

			if (!keys.isEmpty()) {
				jrLogger.trace("Removing properties {} from table {}", keys, MiscUtil.identityToString(table));
				// For a table that is not a JrTable, only the item descriptor loses the property.
				final JrTable jrTable = (table instanceof JrTable) ? (JrTable)table : null;
				for (String key : keys) {
					try {
						GSAItemDescriptor itemDescriptor = table.getItemDescriptor();
						jrLogger.trace("Removing property '{}' from itemDescriptor {}", key, MiscUtil.identityToString(itemDescriptor));
						itemDescriptor.removePropertyDescriptor(key);
						jrLogger.trace("ItemDescriptor after change {}", toString(itemDescriptor));

						if (jrTable != null) {
							jrLogger.trace("Removing property '{}' from table {}", key, MiscUtil.identityToString(jrTable));
							jrTable.jrRemoveProperty(key);
							jrLogger.trace("Table '{}' after change {}", MiscUtil.identityToString(jrTable), toSingleLine(jrTable));
						}
					}
					catch (RepositoryException e) {
						jrLogger.error("Property cleanup failed", e);
					}
				}
			}
		}
	}

	/**
	 * Null becomes an empty string, and each newline becomes two spaces so a log entry stays on
	 * one line.
	 */
	private static String toSingleLine(Object o) {
		return (o != null ? o.toString() : "").replaceAll("\n", "  ");
	}

	/**
	 * Adds identity and parent details to the descriptor's own text for log output; null gives an
	 * empty string.
	 */
	private static String toString(GSAItemDescriptor itemDescriptor) {
		if (itemDescriptor != null) {
			String parent = "";
			if (itemDescriptor.getParentDescriptor() != null) {
				parent = " with parent " + itemDescriptor.getParentDescriptor()
				+ " " + MiscUtil.identityToString(itemDescriptor.getParentDescriptor());
			}
			return itemDescriptor.toString() + " " + MiscUtil.identityToString(itemDescriptor) + parent;
		}
		return "";
	}

}
