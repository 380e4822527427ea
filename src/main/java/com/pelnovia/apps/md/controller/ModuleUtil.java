package com.pelnovia.apps.md.controller;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

/** This contains static methods that are of use within a Pelnovia extension. */
public final class ModuleUtil {
	
	static Class moduleUtilClass;
	
	/** Loads an image resource, looked up through this class's getResource.
	 *<p>Resource names starting with "/" are resolved from the root of the
	 * class path, for instance "/icons/abc.gif".  The path always uses forward
	 * slashes, regardless of the platform.
	 */
	public static final Image getImage(String imageRsrcName)
		throws IOException
	{
		// The Class is looked up once and kept in moduleUtilClass. Names without a leading "/"
		// resolve relative to this class's package. A missing resource gives null.
		URL url = (moduleUtilClass==null ? (moduleUtilClass=classForName("com.pelnovia.apps.md.controller.ModuleUtil")) : moduleUtilClass).getResource(imageRsrcName);
		if(url!=null) {
			return Toolkit.getDefaultToolkit().getImage(url);
		}
		else {
			return null;
		}
	}

    static Class classForName(String className) {
        try {
        	return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
        	// Rethrown as an Error so callers need not declare the checked exception.
        	NoClassDefFoundError ncdfe = new NoClassDefFoundError(e.getMessage());
        	throw ncdfe;
        }
    }

}
