package tech.selrarel.sbassist.domain.catalog

/** A display label for a provider model. */
@JvmInline
public value class ModelLabel private constructor(public val value: String) {
    public companion object {
        private const val MAX_LENGTH = 120

        /** Trims the value; returns null for missing, blank, overlong, or control-character values. */
        public fun parse(raw: String?): ModelLabel? =
            raw
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= MAX_LENGTH && it.none(Char::isISOControl) }
                ?.let(::ModelLabel)
    }
}
