package com.pelnovia.apps.md.controller.olb.ofx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

/**
<p>Base class for OFXInfo* classes, which encode MOST of the knowledge that we
 * have about OFX.</p>
 *
 */
public abstract class OFXInfo {

	/**
	 * Type codes start at 30000 and must stay distinct from one another.
	 */
	public static final int TAG_TYPE_AGGREGATE   = 30000;
	public static final int TAG_TYPE_OFXString   = 30001;
	public static final int TAG_TYPE_OFXInteger  = 30002;
	public static final int TAG_TYPE_OFXDate     = 30003;
	public static final int TAG_TYPE_OFXBoolean  = 30004;
	public static final int TAG_TYPE_OFXDouble   = 30005;

	public static final int STATUS_LEVEL_INFO    = 0;
	public static final int STATUS_LEVEL_WARN    = 1;
	public static final int STATUS_LEVEL_ERROR   = 2;

	private static final Hashtable cachedInfo = new Hashtable();

	/**
	 * @return info object for accessing OFX info
	 */
	public static OFXInfo getInstance(String ofxVersion) throws Exception {
		// One instance per version string, shared by all callers.
		if (cachedInfo.containsKey(ofxVersion)) {
			return (OFXInfo)cachedInfo.get(ofxVersion);
		}
		// The version is appended to the class name, so "102" loads OFXInfo102. That subclass
		// needs a no-arg constructor accessible from here. Any load or instantiation failure
		// propagates and nothing is cached.
		Class c = Class.forName("com.pelnovia.apps.md.controller.olb.ofx.OFXInfo"+ofxVersion);
		OFXInfo ofxInfo = (OFXInfo)c.newInstance();
		cachedInfo.put(ofxVersion, ofxInfo);
		return ofxInfo;
	}


	protected Hashtable tags = new Hashtable();
	private DateFormat dfmt = new SimpleDateFormat("yMMdd");
	private DateFormat dtfmt = new SimpleDateFormat("yMMddHHmmss.SSS");

	/**
	 * It's not a good idea to call this constructor directly.  To instantiate OFXInfo*
	 * subclasses, use the getInstance() method.
	 */
	protected OFXInfo() {
	}

	/**
	 * Returns null for an unknown tag.
	 */
	OFXTagInfo getTagInfo(String tagName) {
		return (OFXTagInfo)tags.get(tagName);
	}

	/**
	 * Replaces any existing entry with the same name, which drops children added to it earlier.
	 */
	protected void initTag(String tagName, int typeCode, int maxDataLength, String[] validValues) {
		tags.put(tagName, new OFXTagInfo(tagName, typeCode, validValues, maxDataLength));
	}

	/**
	 * The parent must already be registered through initTag. If it isn't, the child is ignored
	 * with a warning.
	 */
	protected void addValidChild(String tagName, String childName, boolean isRequired, int maxNum) {
		OFXTagInfo tagInfo = (OFXTagInfo)tags.get(tagName);
		if (tagInfo == null) {
			System.err.println("Warning: attempt to add valid child to nonexistent tag: "+tagName);
			return;
		}
		tagInfo.addValidChild(childName, isRequired, maxNum);
	}

	/**
	 * @return whether the tag is known and is an aggregate
	 */
	boolean isAggregateTag(String tagName) {
		OFXTagInfo tagInfo = (OFXTagInfo)tags.get(tagName);
		if (tagInfo==null) {
			return false;
		}
		return tagInfo.isAggregate();
	}

	/**
	 * @param statusCode
	 * @return a human-readable message corresponding to the specified status code.
	 */
	public abstract String getStatusMessage(int statusCode);

	/**
	 * @param statusCode
	 * @return the severity level (0=info, 1=warning, 2=error)
	 */
	public abstract int getStatusSeverity(int statusCode);

}
