/*
 * Bundles context items and image attachments for one turn. Each list is cut to its cap, and a
 * bundle whose item text is too large is rejected.
 */
package tech.selrarel.sbassist.domain.context

/**
 * A bounded, immutable context bundle. Its string form redacts every source
 * value.
 */
class MobileTurnContext(
    items: List<MobileContextItem>,
    attachments: List<MobileAttachment> = emptyList(),
) {
    /**
     * Excess items are dropped, not rejected: of 10 items only the first 8 remain.
     */
    val items: List<MobileContextItem> = items.take(MAX_ITEMS)
    val attachments: List<MobileAttachment> = attachments.take(MAX_ATTACHMENTS)

    init {
        // The limit counts UTF-8 bytes of the kept values only, so 4,000 three-byte characters
        // already reach 12,000.
        require(this.items.sumOf { it.value.toByteArray(Charsets.UTF_8).size } <= MAX_TOTAL_BYTES)
    }

    val hasBinaryAttachments: Boolean get() = attachments.isNotEmpty()

    override fun toString(): String =
        "MobileTurnContext(items=${items.map { it.kind.wire }}, attachments=${attachments.size}, content=<redacted>)"

    companion object {
        const val MAX_ITEMS = 8
        const val MAX_ATTACHMENTS = 4
        const val MAX_TOTAL_BYTES = 12_000
    }
}
