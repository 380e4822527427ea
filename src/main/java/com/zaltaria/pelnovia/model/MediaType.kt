package com.zaltaria.pelnovia.model

/**
 * Types of media that can be attached to a [Txn].
 */
enum class MediaType(
    /** File extensions identifying this media type. */ vararg private val extensions: String
) {
    /** A [MediaType] corresponding to images such as .jpg, .png, etc.   */
    IMAGE("png", "jpg", "jpeg", "bmp"), /** A [MediaType] corresponding to documents such as .txt, .docx, etc.   */
    DOCUMENT("txt", "pdf", "doc", "docx"), /** A [MediaType] corresponding to PDF documents.   */
    DOCUMENT_PDF("pdf"), /** A [MediaType] corresponding to unknown media types.   */
    /**
     * The single empty extension means withExtension("") finds this entry through the normal
     * match.
     */
    UNKNOWN_MEDIATYPE("");


    /**
     * Indicates if this media type corresponds to an image (i.e. IMAGE).
     *
     * @return `true` if this media is an image; `false` otherwise.
     */
    fun isImage(): Boolean {
        return this == IMAGE
    }

    /**
     * Indicates if this media type corresponds to a document (i.e. DOCUMENT or
     * DOCUMENT_PDF).
     *
     * @return `true` if this media is a document; `false` otherwise.
     */
    val isDocument: Boolean
        get() = this == DOCUMENT || this == DOCUMENT_PDF

    companion object {
        /**
         * Find appropriate media type for the extension.  If the extension is unknown or
         * empty, [UNKNOWN_MEDIATYPE] is returned.  More specific media types are returned for something like
         * .pdf, since DOCUMENT is a more general media type.
         *
         * @param fileExtension File extension.
         * @return MediaType appropriate for the given extension; [UNKNOWN_MEDIATYPE] if no appropriate extension can be found.
         */
        @JvmStatic
        fun withExtension(fileExtension: String): MediaType {
            val matches: MutableList<MediaType> = ArrayList()
            // Declaration order decides ties in the selection below.
            for (mediaType in MediaType.values()) {
                for (extension in mediaType.extensions) {
                    // Exact, case-sensitive match with no leading dot, so "PDF" or ".pdf" matches
                    // nothing and gives UNKNOWN_MEDIATYPE.
                    if (extension == fileExtension) {
                        matches.add(mediaType)
                    }
                }
            }
            return if (matches.size > 0) {
                // if we have more than one match for a given extension
                // return the one with the fewest extensions, as this will
                // be the most specific one (like DOCUMENT_PDF)
                var minExts = Int.MAX_VALUE
                var curIdx = 0
                var bestIdx = 0
                for (mediaType in matches) {
                    val numExts = mediaType.extensions.size
                    // Strict less-than keeps the earlier match on a tie. For "pdf", DOCUMENT (4
                    // extensions) and DOCUMENT_PDF (1) both match, and DOCUMENT_PDF is returned.
                    if (numExts < minExts) {
                        minExts = numExts
                        bestIdx = curIdx
                    }
                    ++curIdx
                }
                matches[bestIdx]
            } else UNKNOWN_MEDIATYPE
        }
    }
}
