/*
 * Enumerates context kinds, each carrying a wire string and a maximum character count; fromWire
 * maps a wire string back to its constant.
 */
package tech.selrarel.sbassist.domain.context

/** Kinds of context, with their wire names and character limits. */
enum class MobileContextKind(
    val wire: String,
    val maxCharacters: Int,
) {
    SCREEN_TITLE("screen_title", 512),
    SCREEN_URL("screen_url", 2048),
    SCREEN_TEXT("screen_text", 8_000),
    SHARED_TEXT("shared_text", 8_000),
    SHARED_URL("shared_url", 2_048),
    FILE("file", 256),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown string throws
         * IllegalArgumentException.
         */
        fun fromWire(value: String): MobileContextKind = entries.firstOrNull { it.wire == value }
            ?: throw IllegalArgumentException("invalid context kind")
    }
}
