package tech.selrarel.sbassist.domain.history

/**
 * Opaque pagination cursor. Only values matching one of the known cursor syntaxes are accepted.
 */
@JvmInline
value class HistoryCursor private constructor(val value: String) {
    companion object {
        private val versionOneSyntax = Regex("h1_[0-9a-z]{1,253}")
        private val versionTwoSyntax = Regex("h2_[0-9a-z]{1,11}_[A-Za-z0-9_-]{43}")

        /**
         * Returns null for null input and for any string not fully matching either syntax, never
         * throwing. Version two needs exactly 43 trailing characters.
         */
        fun parse(untrusted: String?): HistoryCursor? {
            if (untrusted == null) return null
            if (!versionOneSyntax.matches(untrusted) && !versionTwoSyntax.matches(untrusted)) return null
            return HistoryCursor(untrusted)
        }
    }
}
