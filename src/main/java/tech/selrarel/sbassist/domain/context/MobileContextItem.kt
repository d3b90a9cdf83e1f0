package tech.selrarel.sbassist.domain.context

/** One typed piece of context. */
data class MobileContextItem(val kind: MobileContextKind, val value: String) {
    /**
     * Prints only the value length, keeping context text out of string output.
     */
    override fun toString(): String = "MobileContextItem(kind=${kind.wire}, value=<redacted:${value.length}>)"
}
