package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.RecordedAudio

/** Disposable hypothesis source used only for live preview. */
internal interface PreviewDecoder {
    /** Requests cancellation; must be safe while [decode] owns the real work. */
    fun cancel() = Unit

    /**
     * Returns the hypothesis text. The default cancel does nothing unless overridden.
     */
    fun decode(audio: RecordedAudio): String
}
