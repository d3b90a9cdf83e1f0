/*
 * Maps a profile to its decoding prompt: dictation builds one from vocabulary and mode, while
 * confirmation returns one fixed string.
 */
package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.domain.mode.InteractionMode

/** Chooses the decoding prompt: dictation vocabulary or a fixed confirmation prompt. */
enum class RecognitionProfile(val wireValue: String) {
    DICTATION("dictation"),
    CONFIRMATION("confirmation"),
}

fun RecognitionProfile.prompt(vocabulary: List<String>, mode: InteractionMode): String =
    when (this) {
        RecognitionProfile.DICTATION -> VocabularyPrompt.build(vocabulary, mode)
        // Fixed text: the vocabulary and mode arguments are ignored for this profile.
        RecognitionProfile.CONFIRMATION ->
            "Kort svenskt svar. Ja, japp, yes, nej, nä, stopp, hejdå, avsluta, det räcker så."
    }
