/*
 * Holds transient exclusive audio focus for assistant speech and calls back when the system takes
 * it away. acquire and release are synchronized and share the request and active fields. The focus
 * listener clears active before invoking onFocusLost, so a later acquire issues a fresh request.
 * release abandons whichever request was last built, whether or not it was granted.
 */
package tech.selrarel.sbassist

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Requests transient exclusive audio focus for speech output and reports
 * focus loss through [onFocusLost].
 */
internal class SpeechAudioSession(
    context: Context,
    private val onFocusLost: () -> Unit,
) : AutoCloseable {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private var request: AudioFocusRequest? = null
    private var active = false

    private val listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                active = false
                onFocusLost()
            }
        }
    }

    @Synchronized
    fun acquire(): Boolean {
        // Repeated acquire calls while focus is held return true without a second request.
        if (active) return true
        // Without an AudioManager, focus can never be obtained, so acquire reports failure.
        val manager = audioManager ?: return false
        val nextRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener(listener)
            .build()
        // The request is stored before asking, so release can abandon it even when focus was
        // denied.
        request = nextRequest
        active = manager.requestAudioFocus(nextRequest) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return active
    }

    @Synchronized
    fun release() {
        val manager = audioManager
        val currentRequest = request
        // Clearing the field first makes a second release do nothing.
        request = null
        active = false
        if (currentRequest != null) {
            // Failures while abandoning focus are swallowed, so release and close do not throw
            // from this call.
            runCatching { manager?.abandonAudioFocusRequest(currentRequest) }
        }
    }

    override fun close() = release()
}
