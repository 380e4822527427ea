package com.pelnovia.apps.md.controller.olb.ofx

import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Provides information dependent on the OFX version.
 * This class is designed to be subclassed. You should not use the
 * OFXInfo class directly, but rather retrieve the right subclass
 * using getInstance(String OFXVersion). That will retrieve an instance
 * which uses the OFX version passed.
 */
abstract class OFXInfo protected constructor() {
    private var tags = HashMap<String, OFXTagInfo>()
    private val dfmt: DateFormat? = SimpleDateFormat("yMMdd")
    private val dtfmt: DateFormat? = SimpleDateFormat("yMMddHHmmss.SSS")

    /**
     * Retrieve the tag information for a given tag name
     */
    private fun getTagInfo(tagName: String): OFXTagInfo? {
        return tags.get(tagName)
    }

    /*-----------------------------------------------------*
	 * methods used by subclasses of OFXInfo
	 *-----------------------------------------------------*/
    /**
     * Initialize the master list of tags. Subclasses use this to
     * load up the static tag information for a specific version of OFX.
     */
    protected fun initTag(
        tagName: String,
        typeCode: Int,
        maxDataLength: Int,
        validValues: Array<String?>?
    ) {
        // A second call with the same name replaces the entry, and any children added to the
        // earlier entry are lost.
        tags.put(tagName, OFXTagInfo(tagName, typeCode, validValues, maxDataLength))
    }

    /**
     * Add the passed tag name as a valid child within its parent
     */
    protected fun addValidChild(
        tagName: String?, childName: String?,
        isRequired: Boolean, maxNum: Int
    ) {
        // The parent must already be registered through initTag. Otherwise the child is dropped
        // with only a warning.
        val tagInfo: OFXTagInfo? = tags.get(tagName)
        if (tagInfo == null) {
            System.err.println("Warning: attempt to add valid child to nonexistent tag: $tagName")
            return
        }
        tagInfo.addValidChild(childName, isRequired, maxNum)
    }

    fun isAggregateTag(tagName: String?): Boolean {
        val tagInfo: OFXTagInfo? = tags.get(tagName)
        // Unregistered names count as non-aggregate.
        if (tagInfo == null) return false
        return tagInfo.isAggregate()
    }

    /**
     * Returns one of the STATUS_LEVEL_* values.
     */
    abstract fun getStatusSeverity(statusCode: Int): Int

    abstract fun getStatusMessage(statusCode: Int): String?

    companion object {
        /* status code levels */
        const val STATUS_LEVEL_INFO: Int = 0
        const val STATUS_LEVEL_WARN: Int = 1
        const val STATUS_LEVEL_ERROR: Int = 2

        /* type codes */
        const val TAG_TYPE_AGGREGATE: Int = 30000
        const val TAG_TYPE_OFXString: Int = 30001
        const val TAG_TYPE_OFXInteger: Int = 30002
        const val TAG_TYPE_OFXDate: Int = 30003
        const val TAG_TYPE_OFXBoolean: Int = 30004
        const val TAG_TYPE_OFXDouble: Int = 30005

        private val cachedInfo: HashMap<String, OFXInfo> = HashMap<String, OFXInfo>()

        /**
         * Retrieve an instance of OFXInfo for the specified version of OFX
         */
        @JvmStatic
        @Throws(Exception::class)
        fun getInstance(version: String): OFXInfo {
            // Instances are cached by the exact version string, so each version is built once and
            // the same object is returned to every later caller.
            var info = cachedInfo.get(version)
            if (info != null) return info
            // The class name is the package prefix plus the version string exactly as given, so
            // "201" loads OFXInfo201. An unknown version throws ClassNotFoundException, and the
            // subclass needs a public no-argument constructor.
            val c = Class.forName("com.pelnovia.apps.md.controller.olb.ofx.OFXInfo$version")
            info = c.newInstance() as OFXInfo
            cachedInfo[version] = info
            return info
        }
    }
}
