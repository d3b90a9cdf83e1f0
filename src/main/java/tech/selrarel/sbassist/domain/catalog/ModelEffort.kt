package tech.selrarel.sbassist.domain.catalog

/** A reasoning effort a model accepts, kept as its wire value (for example "low" or "xhigh"). */
@JvmInline
public value class ModelEffort private constructor(public val wire: String) {
    public companion object {
        /** 1 to 32 characters: a letter first, then letters, digits, underscores or hyphens. */
        private val syntax = Regex("[A-Za-z][A-Za-z0-9_-]{0,31}")

        /** Returns null for missing or invalid values. */
        public fun parse(raw: String?): ModelEffort? = raw?.takeIf(syntax::matches)?.let(::ModelEffort)
    }
}
