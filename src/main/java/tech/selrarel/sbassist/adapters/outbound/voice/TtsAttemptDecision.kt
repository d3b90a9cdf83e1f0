/*
 * Outcome of an engine attempt: await its callback, or try another.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

enum class TtsAttemptDecision {
    WAIT_FOR_CALLBACK,

    TRY_NEXT
}
