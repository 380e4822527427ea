/*
 * Gives file access inside the iCloud Drive container through a native library on Mac, exposed as
 * a process-wide singleton. Each public file method resolves its path against a base folder
 * obtained from native code, which is cached for ten seconds, and then delegates to a native call.
 * Availability is a three-state value that callers can poll until it is known. If the library
 * fails to load, the methods report unavailable, return null, or throw.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.util.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

public class ICloudContainer {

	public static enum ICloudAvailability {
		/** Still determining whether iCloud is available */
		UNKNOWN(0), 
		/** iCloud not available */
		NOT_AVAILABLE(1), 
		/** iCloud available */
		AVAILABLE(2);
		private final int code;
		ICloudAvailability(int code) {this.code = code;}
		/**
		 * An unrecognized native code maps to UNKNOWN.
		 */
		static ICloudAvailability fromCode(int code) {
			for (ICloudAvailability availability : ICloudAvailability.values()) {
				if(availability.code==code) return availability;
			}
			return UNKNOWN;
		}
	}

	/**
	 * Returns null on platforms other than Mac; otherwise the instance is created on first call
	 * and reused.
	 */
	public static synchronized ICloudContainer getInstance() {
		if(singleton!=null) return singleton;
		synchronized(singletonLock) {
			if(singleton==null && Platform.isMac()) {
				singleton = new ICloudContainer();  // lazy initialize in a synchronized block
			}
		}
		return singleton;
	}
	
	private static final Object singletonLock = new Object();
	private static ICloudContainer singleton = null;
	private boolean loadedLibrary = false;
	private File baseFolder = null;
	/**
	 * This sentinel matches no real result, so the first lookup is always logged as a change, even
	 * a null one.
	 */
	private String previousPath = "///force first-time difference///";
	private long previousPathCheck = 0;

	private ICloudContainer() {
		try {
			System.err.println("loading machelper library");
			// On failure, loadedLibrary stays false and nativeInitContainer is never called.
			System.loadLibrary("machelper");
			loadedLibrary = true;
		} catch (Throwable e) {
			System.err.println("Unable to load iCloud Drive native library");
			return;
		}
		nativeInitContainer();
	}

	private synchronized File getBaseFolder() {
		if(!loadedLibrary) return null;
		// The cache is used only while a folder is known and the last check is under 10000 ms old.
		// Example: a check at t=0 is reused until t=9999. A null folder is re-queried on every
		// call.
		if(baseFolder!=null && previousPathCheck + 10*1000 > System.currentTimeMillis()) return baseFolder;
		String path;
		try {
			path = nativeGetICloudPath();
		} catch (Throwable e) {
			e.printStackTrace();
			// A native failure returns null without updating the cached path or check time.
			return null;
		}
		
		// we cache the folder, but once in a while check to see if a new one was chosen - if so, use that one instead
		if(!Objects.equals(previousPath, path)) {
			if(path==null) {
				baseFolder = null;
				System.err.println("iCloud Drive became unavailable");
			} else {
				baseFolder = new File(path);
				System.err.println("iCloud Drive: path = " + path + " (readable: "+baseFolder.canRead()+
						" writeable: "+baseFolder.canWrite()+")");
			}
		}
		previousPath = path;
		previousPathCheck = System.currentTimeMillis();
		return baseFolder;
	}

	// called before the native file calls to resolve a path against the iCloud base folder
	private String convertToBasePath(String relativePath) throws Exception {
		File baseDir = getBaseFolder();
		if(baseDir==null) {
			throw new IOException("iCloud base not (yet) determined");
		}
		// Leading slashes are stripped, so "/a/b" and "a/b" both resolve to the base folder joined
		// with "a/b". A blank path resolves to the base folder itself.
		while(relativePath!=null && relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		if(relativePath==null || StringUtils.isBlank(relativePath)) return baseDir.getAbsolutePath();
		return new File(baseDir, relativePath).getAbsolutePath();
	}

	public ICloudAvailability getAvailability() {
		if(!loadedLibrary) return ICloudAvailability.NOT_AVAILABLE;
		return ICloudAvailability.fromCode(nativeIsICloudAvailable());
	}
	
	public boolean blockUntilAvailabilityIsKnown() {
		ICloudAvailability availability;
		// Polls every 200 ms. An interrupt is logged and the wait continues, so this returns only
		// once the native side reports a known state.
		while((availability=getAvailability())==ICloudAvailability.UNKNOWN) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				System.err.println("interrupted while waiting for ubiquity availability");
			}
		}
		return availability==ICloudAvailability.AVAILABLE;
	}
	
	private native void nativeInitContainer();

	private native int nativeIsICloudAvailable();

	public boolean isContainerAvailable() {
		if(!loadedLibrary) return false;
		System.err.println("ICloudContainer.isContainerAvailable(): nativeGetICloudPath: "+nativeGetICloudPath());
		return loadedLibrary && nativeGetICloudPath()!=null;
	}

	private native String nativeGetICloudPath();

	public String toString() {
		return "iCloudContainer:" + getBaseFolder();
	}

	private native long nativeGetModified(String path);

	public Date getModified(String filename) throws Exception {
		long date = nativeGetModified(convertToBasePath(filename));
		// A native result of 0 is treated as failure and thrown, rather than returned as a date.
		if(date==0l) throw new Exception("Unable to get modification date");
		return new Date(date);
	}

	private native boolean nativeExists(String path) throws Exception;

	public boolean exists(String filePath) throws Exception {
		filePath = convertToBasePath(filePath);  // allows this to be called with absolute or relative paths
		while(filePath!=null && filePath.endsWith("/")) filePath = filePath.substring(0,filePath.length()-1);
		return nativeExists(filePath);
	}

	private native void nativeDelete(String path) throws Exception;

	public void delete(String filename) throws Exception {
		filename = convertToBasePath(filename);
		nativeDelete(filename);
	}

	private native void nativeCreateParents(String path) throws Exception;

	public void createParents(String filepath) throws Exception {
		filepath = convertToBasePath(filepath);
		nativeCreateParents(filepath);
	}

	private native String[] nativeListFiles(String path) throws Exception;

	public String[] listFiles(String folderPath) throws Exception {
		folderPath = convertToBasePath(folderPath);
		return nativeListFiles(folderPath);
	}

	private native String[] nativeListSubfolders(String path) throws Exception;

	public String[] listSubfolders(String folderPath) throws Exception {
		folderPath = convertToBasePath(folderPath);
		return nativeListSubfolders(folderPath);
	}

	private native String nativeReadFile(String path) throws Exception;

	public InputStream readFile(String filepath) throws Exception {
		filepath = convertToBasePath(filepath);
		// The native call returns the path of a local copy. That copy is scheduled for deletion at
		// JVM exit, and the stream reads from it.
		String resultPath = nativeReadFile(filepath);
		File resultFile = new File(resultPath);
		resultFile.deleteOnExit();
		return new FileInputStream(resultFile);
	}
	
	private File getTempFile(String filename) throws Exception {
		File f = File.createTempFile("md_icloud_", "");
		// deleteOnExit is a fallback; writeFile also deletes the file right after the native
		// write.
		f.deleteOnExit();
		return f;
	}

	private native boolean nativeWriteFile(String sourcePath, String destPath) throws Exception;
	
	public boolean writeFile(String filename, InputStream in) throws Exception {
		// The input is copied and synced to a local temp file before the path is resolved. If
		// resolution throws, the temp file remains until JVM exit.
		File tempFile = getTempFile(filename);
		FileOutputStream fout = new FileOutputStream(tempFile);
		try {
			IOUtils.copyStream(in, fout);
			fout.getFD().sync();
		} finally {
			fout.close();
		}
		filename = convertToBasePath(filename);
		try {
			System.err.println("iCloud: calling nativeWriteFile tmp:"+tempFile.getAbsolutePath()+" dest:"+filename);
			// Returns the native result; the temp file is deleted whether the native call succeeds
			// or throws.
			return nativeWriteFile(tempFile.getAbsolutePath(), filename);
		} finally {
			try {
				tempFile.delete();
			} catch (Exception e) {
				System.err.println("error deleting tmp file "+tempFile.getAbsolutePath()+" after writing to iCloud: "+e);
			}
		}
		
	}
	
}
