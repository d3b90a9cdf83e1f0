package tech.selrarel.sbassist.adapters.outbound.voice

/**
 * Constants are in declaration order, which their ordinals follow.
 */
enum class AndroidTtsSelectionStage {
    FULL,

    PREFERRED,

    REMAINING
}
