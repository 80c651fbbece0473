/*
 * Presents classloader resources as a read-only ATG virtual file system. getFile wraps any path in
 * a ClasspathFile, which resolves it through the classloader given to the constructor. Reading
 * works only when the resource exists, and writing throws. Size, modification time and listing are
 * fixed values.
 */
package org.zeroturnaround.jrebel.integration.atg;

import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileImpl;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualFileSystemImpl;
import atg.vfs.VirtualPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class RebelClasspathFileSystem extends VirtualFileSystemImpl {

	private ClassLoader cl;

	public RebelClasspathFileSystem(ClassLoader cl) {
		super();
		this.cl = cl;
	}

	@Override
	public VirtualFile getFile(VirtualPath virtualPath) {
		return new ClasspathFile(this, virtualPath);
	}

	@Override
	public String separator() {
		return "/";
	}

	public ClassLoader getClassLoader() {
		return this.cl;
	}

	static class ClasspathFile extends VirtualFileImpl {

		public ClasspathFile(VirtualFileSystem fileSystem, VirtualPath path) {
			super(fileSystem, path);
		}

		public URL getUrl() {
			// The virtual path is used as the resource name, so it must use "/" separators
			// relative to the classpath root.
			return ((RebelClasspathFileSystem) mFileSystem).getClassLoader().getResource(getPath());
		}

		public InputStream getInputStream() throws IOException {
			InputStream is = ((RebelClasspathFileSystem) mFileSystem).getClassLoader().getResourceAsStream(getPath());
			if (is != null) {
				return(is);
			} else {
				// A missing resource fails here rather than returning null.
				throw new FileNotFoundException(toString());
			}
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("File is read-only");
		}

		@Override
		public boolean exists() {
			return getUrl() != null;
		}

		public boolean canWrite() {
			return false;
		}

		public boolean isDirectory() {
			return false;
		}

		/**
		 * Always 0, so a change cannot be detected from this value.
		 */
		public long lastModified() {
			return 0;
		}

		public void setLastModified(long time) throws IOException {
		}

		public long length() {
			return 0;
		}

		public String[] list() {
			return new String[0];
		}

		@Override
		public String toExternalForm() {
			final URL resource = getUrl();
			// Gives an empty string, never null, when the classloader cannot find the resource.
			return resource == null ? "" : resource.toExternalForm();
		}
	}
}
