/*
 * Holds one generation's transcript state; reducePartial produces each new copy, and a non-null
 * final marks the draft committed so later updates are ignored.
 */
package tech.selrarel.sbassist.stt

/** Generation-scoped state that prevents an old result from surfacing late. */
data class RecognitionDraft(
    val generation: Long,
    val partial: String,
    val final: String?,
    val lastPreviewAtMs: Long?,
) {
    val committed: Boolean
        get() = final != null

    /**
     * Prints only text lengths, so logs never contain transcript content.
     */
    override fun toString(): String =
        "RecognitionDraft(generation=$generation, partial=<redacted:${partial.length}>, " +
            "final=${final?.let { "<redacted:${it.length}>" }}, lastPreviewAtMs=$lastPreviewAtMs)"

    companion object {
        fun start(generation: Long) = RecognitionDraft(generation, "", null, null)
    }
}
