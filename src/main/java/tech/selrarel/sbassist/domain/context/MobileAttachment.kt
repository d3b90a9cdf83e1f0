/*
 * Holds one image attachment sourced from either a byte array or a URI string. Instances come only
 * from the companion factories, and the init checks reject a bad source, filename or MIME type
 * with IllegalArgumentException.
 */
package tech.selrarel.sbassist.domain.context

/** Image attachment held either as bytes or as a URI. */
class MobileAttachment private constructor(
    val bytes: ByteArray?,
    val uri: String?,
    val mimeType: String,
    val filename: String,
) {
    init {
        // Exactly one source is allowed, so both null or both set fails.
        require((bytes == null) != (uri == null)) { "attachment needs exactly one source" }
        require(Regex("[A-Za-z0-9._-]{1,80}").matches(filename)) { "invalid attachment filename" }
        require(mimeType in SUPPORTED_MIME_TYPES) { "unsupported attachment type" }
    }

    override fun toString(): String =
        "MobileAttachment(source=<redacted>, mimeType=$mimeType, filename=$filename)"

    companion object {
        val SUPPORTED_MIME_TYPES = setOf("image/png", "image/jpeg", "image/webp", "image/heic", "image/heif")

        /**
         * Stores a copy, so later writes to the caller's array do not change the attachment.
         */
        fun bytes(
            bytes: ByteArray,
            mimeType: String,
            filename: String,
        ): MobileAttachment = MobileAttachment(bytes.copyOf(), null, mimeType, filename)

        fun uri(
            uri: String,
            mimeType: String,
            filename: String,
        ): MobileAttachment = MobileAttachment(null, uri, mimeType, filename)
    }
}
