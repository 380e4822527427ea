package com.pelnovia.apps.md.controller;

import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class for verifying and loading features of the product
 */
public final class ModuleLoader {

	public static final String DEFAULT_FEATURE_MODULE_EXTENSION = ".mxt";
	public static final String FEATURE_MODULE_EXTENSIONS[] = { "mxt", "moneydanceplugin", "moneydanceext" };

	private Main main = null;
	private DSAPublicKey appKey = null;

	public ModuleLoader(Main main) {
		this.main = main;
	}

	/**
	 * This method loads an external extension. The class loader reads the
	 * extension from the jar file. The meta file is loaded from the jarfile
	 * and the signature data is read.
	 */
	final FeatureModule loadFeatureModule(String moduleID, File moduleFile, boolean verifySig) throws Exception {
		ClassLoader cl = this.getClass().getClassLoader();
		if (cl == null) cl = ("").getClass().getClassLoader();
		FMClassLoader fmcl = new FMClassLoader(moduleFile, cl);
		try {
			return loadFeatureModule(moduleID, fmcl, moduleFile, verifySig);
		} catch (Exception e) {
			fmcl.unload();
			throw e;
		}
	}
	final FeatureModule loadInternalModule(String moduleID) throws Exception {
		// load the module
		StreamTable metaData = new StreamTable();
		Class moduleClass = Class.forName(getFeatureModuleClass(moduleID));

		if (moduleClass == null)
			throw new Exception("Unable to find internal extension: "+moduleID);
		Object moduleInstance = moduleClass.newInstance();
		if (moduleInstance instanceof FeatureModule) {
			FeatureModule fm = (FeatureModule)moduleInstance;
			fm.setupInternal(main, moduleID, metaData);
			return fm;
		}
		throw new Exception("Unable to instantiate internal extension "+moduleID+": main class is not a subclass of FeatureModule");
    }
    
	/**
	 * Loads an extension through this class's own class loader,
	 * without signature verification.
	 */
    final FeatureModule loadFeatureModule(String moduleID) throws Exception {
		return loadFeatureModule(moduleID,this.getClass().getClassLoader(),null, false);
	}
	private final FeatureModule loadFeatureModule(String moduleID, ClassLoader classLoader, File moduleFile, boolean verifySig) throws Exception {
		// get the meta data as a byte array
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		InputStream metaStream = null;
		// read the meta file from the given loader, or the system loader if there is none
		String metaInfoPath = getFeatureModuleMetaResource(moduleID);
		if (classLoader != null) metaStream = classLoader.getResourceAsStream(metaInfoPath);
		else metaStream = ClassLoader.getSystemResourceAsStream(metaInfoPath);
		byte[] buf = new byte[512];
		int r;
		try {
			while ((r=metaStream.read(buf, 0, buf.length))>0) {
				byteOut.write(buf, 0, r);
			}
		} finally {
			if (metaStream != null) metaStream.close();
		}
		buf = null;
		byte[] metaDataBytes = byteOut.toByteArray();

		// the meta data can be verified by validating it against a signature
		// that is stored as signature.dict in the folder of the extension
		boolean signatureVerified = false;
		if (verifySig) {
			if (Main.DEBUG) System.err.println("trying to verify external module: "+moduleID);
			try {
				// get the signature dictionary
				StreamTable signatureInfo = new StreamTable();
				if (classLoader != null) signatureInfo.readFrom(classLoader.getResourceAsStream(getSignatureResource(moduleID)));
				else signatureInfo.readFrom(ClassLoader.getSystemResourceAsStream(getSignatureResource(moduleID)));
				// get the public key for this module
				PublicKey pubKey = getPublicKey(signatureInfo);
				// verify the signature
				byte[] signatureBytes = StringUtils.decodeHex(String.valueOf(signatureInfo.get("signature")));
				Signature sig = Signature.getInstance(pubKey.getAlgorithm());
				sig.initVerify(pubKey);
				sig.update(metaDataBytes);
				if (!sig.verify(signatureBytes)) {
					throw new SecurityException("Signature verification failed for module: "+moduleID);
				} else {
					signatureVerified = true;
				}
			} catch (Exception e) {
				if (Main.DEBUG) System.err.println("Error verifying signature: "+e);
				throw new MDException(1001, e);
			}
		}

		// load the module
		StreamTable metaData = new StreamTable();
		metaData.readFrom(new ByteArrayInputStream(metaDataBytes));

		if (verifySig) {
		    // the class loader is an FMClassLoader here; from now on it checks
            // the digest of every resource it loads from the jar
			((FMClassLoader)classLoader).setMetaData(metaData);
			((FMClassLoader)classLoader).setCheckDigests(true);
		}
        // look up the extension's Main class in its package
		Class moduleClass = classLoader.loadClass(getFeatureModuleClass(moduleID));
		if (moduleClass == null)
			throw new Exception("Unable to find module: "+moduleID);
		Object moduleInstance = moduleClass.newInstance();
		if (moduleInstance instanceof FeatureModule) {
			FeatureModule fm = (FeatureModule)moduleInstance;
			FMClassLoader fmcl = null;
			if (classLoader instanceof FMClassLoader) fmcl = ((FMClassLoader)classLoader);
			fm.setup(main, moduleID, metaData, moduleFile, fmcl);
			return fm;
		}
		throw new Exception("Unable to instantiate module "+moduleID+": main class is not a subclass of FeatureModule");
    }

	/**
	 * Read the public key ID and load the matching public key.
	 */
	private static final PublicKey getPublicKey(StreamTable signatureInfo) throws Exception {
		int keyVersion = signatureInfo.getInt("key_version", 0);
		return KeyUtil.getPublicKey("/com/pelnovia/apps/md/etc/pubkeys/"+keyVersion+".dict");
	}

	/**
	 * Generate the name of the module's main class.
	 */
	private static final String getFeatureModuleClass(String moduleID) {
		return "com.pelnovia.modules.features."+moduleID+".Main";
	}

	/**
	 * Generate the name of the JAR resource used to store the signature file.
	 */
	public static final String getSignatureResource(String moduleID) {
		return "com/pelnovia/modules/features/"+moduleID+"/signature.dict";
	}

	/**
	 * Generate the name of the JAR resource used to store the module meta
	 * information file.
	 */
	public static final String getFeatureModuleMetaResource(String moduleID) {
		return "com/pelnovia/modules/features/"+moduleID+"/meta_info.dict";
	}

	/**
	 * Make a guess at a module ID given a file
	 */
	public static final String guessModuleIDFromFile(File moduleFile) {
		String filename = moduleFile.getName();
		int dotIdx = filename.indexOf('.');
		int dashIdx = filename.indexOf('-');
		int firstDelimIdx = -1;

		// if either the dotIdx or dashIdx are negative, then we just use the other
		// one. If they are both non-negative, we take the lesser index.
		// finally, if they are both negative, we just return the whole file name.
		if(dotIdx >= 0) {
			if(dashIdx == -1)
				firstDelimIdx = dotIdx;
			else
				firstDelimIdx = Math.min(dotIdx, dashIdx);
		} else
			firstDelimIdx = dashIdx; // we'll take the dashIdx whether it is -1 or not...

		if(firstDelimIdx <= 0) {
			// no dots in the name (and weird results for first char being
			// '-' or '.')
			return filename;
		}

		return filename.substring(0, firstDelimIdx);
	}

	class FMClassLoader extends ClassLoader {

		private ZipFile jarFile = null;
		private StreamTable metaData = new StreamTable();
		private Hashtable cache = new Hashtable();
		private MessageDigest digest = null;
		private boolean checkDigests = false;
		private Hashtable digestTable = new Hashtable();
		private ClassLoader upstreamLoader = null;

		FMClassLoader(File jarFile, ClassLoader upstreamLoader) throws Exception {
			this.upstreamLoader = upstreamLoader;
			this.jarFile = new ZipFile(jarFile);
		}

		private void setMetaData(StreamTable metaData) throws Exception {
			// load the appropriate MessageDigest
			String digestType = metaData.getStr("digest_alg", "sha1");
			if (digestType.equals("sha1")) {
				digest = MessageDigest.getInstance("SHA-1");
			} else if (digestType.equals("md5")) {
				digest = MessageDigest.getInstance("MD5");
			} else {
				throw new Exception("Unknown digest type: "+digestType);
			}

			// read in the class file digest dictionary
			// (this prevents classes from being renamed, for example,
			// and then loaded using this ClassLoader)
			Hashtable digestData = (Hashtable)metaData.get("digests");
			Enumeration keys = digestData.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				String val = String.valueOf(digestData.get(key));
				digestTable.put(String.valueOf(key), val);
			}
		}

		private void setCheckDigests(boolean checkDigests) {
			this.checkDigests = checkDigests;
		}

        public InputStream getResourceAsStream(String name) {
			if(name == null)
				return null;
            if(!name.startsWith("/"))
                name = "/" + name;
		    InputStream in = null;
			if (upstreamLoader != null) in = upstreamLoader.getResourceAsStream(name.substring(1));
			else in = this.getClass().getResourceAsStream(name);
			if (in != null) return in;
			try {
				return new ByteArrayInputStream(loadResource(name));
			} catch(Exception e) {
			    return null;
			}
        }

		private final byte[] loadResource(String resource) throws ClassNotFoundException {
			ZipEntry classEntry = jarFile.getEntry(resource);
			if (classEntry == null) {
				while (resource.startsWith("/")) resource = resource.substring(1);
				classEntry = jarFile.getEntry(resource);
			}
			if (classEntry == null) throw new ClassNotFoundException(resource);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int r = 0;
			try {
				InputStream in = jarFile.getInputStream(classEntry);
				try {
					while ((r=in.read(buf, 0, buf.length))>0) {
						byteOut.write(buf, 0, r);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new ClassNotFoundException("Error loading resource "+resource+": "+e);
			}
			buf = byteOut.toByteArray();
			if (checkDigests) {
				// verify the classfile hasn't been renamed
				// get the original digest bytes
				String digestStr = String.valueOf(digestTable.get(resource));
				byte[] digestVal = StringUtils.decodeHex(digestStr);
				byte[] actualDigestVal = null;
				try {
					synchronized(this.digest) {
						this.digest.reset();
						actualDigestVal = this.digest.digest(buf);
					}
				} catch (Exception e) {
					throw new ClassNotFoundException("Error verifying class: "+resource+": "+e);
				}
				if (digestVal == null || actualDigestVal == null || (!MessageDigest.isEqual(digestVal, actualDigestVal))) {
					throw new ClassNotFoundException("Error: Invalid signature for resource: "+resource);
				}
			}
			return buf;
		}
        public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class c = null;
			try {
				// try the upstream loader first, if there is one
				if (upstreamLoader != null) c = upstreamLoader.loadClass(name);
				else c = Class.forName(name);
			} catch (Exception e) {}

			if (c == null) c = (Class)cache.get(name);
			if (c == null) {
				byte[] data = loadResource(classToResourceName(name));
				c = defineClass(name, data, 0, data.length);
				cache.put(name, c);
			}

			if (resolve) {
				resolveClass(c);
			}
			return c;
		}

		private final String classToResourceName(String name) {
			StringBuffer sb = new StringBuffer("/");
			for (char ch : name.toCharArray()) {
				if (ch == '.') sb.append('/');
				else sb.append(ch);
			}
			sb.append(".class");
			return sb.toString();
		}

		final void unload() {
			try {
				this.jarFile.close();
				this.jarFile = null;
			} catch (Throwable t) {
				if (Main.DEBUG) {
					System.err.println("Error closing module file: "+t);
					t.printStackTrace(System.err);
				}
			}
		}

	}

}
