package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.RecordedAudio

/** Recent audio handed to a preview decode, with its true window geometry. */
internal data class PreviewAudio(
    val audio: RecordedAudio,
    /**
     * True while the window holds the utterance from its first sample. After a
     * rolling window fills it slides, and a hypothesis over a slid window
     * describes only the tail of what has been said — rendering it as a preview
     * would erase the head from the user's text.
     */
    val coversFromStart: Boolean,
)
