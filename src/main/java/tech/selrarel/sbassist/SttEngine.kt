package tech.selrarel.sbassist

/**
 * User-selectable voice-capture route, stored by its persisted value.
 */
enum class SttEngine(val persisted: String) {
    LOCAL("local"),

    /**
     * If a persisted string is changed, stored choices no longer match and fall back to LOCAL.
     */
    SERVER("whisper"),

    GOOGLE("google");

    companion object {
        /** Unknown or missing values fall back to [LOCAL]. */
        fun fromPersisted(value: String?): SttEngine =
            entries.firstOrNull { it.persisted == value } ?: LOCAL
    }
}
