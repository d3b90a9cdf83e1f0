package tech.selrarel.sbassist.adapters.outbound.voice

/**
 * Which engines of the plan a system speech port tries: the preferred then the remaining ones,
 * only the preferred, or only the remaining.
 */
enum class AndroidTtsSelectionStage {
    FULL,

    PREFERRED,

    REMAINING
}
