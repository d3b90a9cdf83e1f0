package tech.selrarel.sbassist.domain.history

/** A storage-safe historical conversation identifier. */
@JvmInline
value class ConversationId private constructor(val value: String) {
    companion object {
        /**
         * 1 to 128 letters, digits, underscores or hyphens; dots, slashes and empty strings never
         * match.
         */
        private val syntax = Regex("[A-Za-z0-9_-]{1,128}")

        /** Returns null for missing, overlong, or unsafe values. */
        fun parse(untrusted: String?): ConversationId? =
            untrusted?.takeIf(syntax::matches)?.let(::ConversationId)
    }
}
