package tech.selrarel.sbassist.tts

import java.io.Closeable

/** Plays one complete PCM frame through a disposable AudioTrack, blocking the worker until drained. */
interface NeuralPcmPlayer : Closeable {
    /** Returns true only after the complete frame is accepted for playback. */
    fun play(audio: NeuralPcm, keepGoing: () -> Boolean): Boolean
    /**
     * Interrupts the frame currently playing, if there is one.
     */
    fun stop()
}
