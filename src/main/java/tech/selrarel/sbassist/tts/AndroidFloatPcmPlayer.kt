/*
 * Plays one buffer of mono float PCM through a new streaming AudioTrack on each call, and blocks
 * the caller until the samples are written and the playback head has reached them. It also returns
 * early when keepGoing turns false or when a newer play or stop() replaces the track. The `active`
 * reference is the only shared state. play swaps in its own track and tears down any earlier one.
 * Whichever path clears the reference first, play's finally block or stop(), is the one that
 * releases the track, so each track is released once.
 */
package tech.selrarel.sbassist.tts

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import java.util.concurrent.atomic.AtomicReference

class AndroidFloatPcmPlayer : NeuralPcmPlayer {
    /**
     * Holds the track now playing, or null when idle. Replacing this value is how a newer play or
     * stop() tells an older play loop to quit.
     */
    private val active = AtomicReference<AudioTrack?>(null)

    override fun play(audio: NeuralPcm, keepGoing: () -> Boolean): Boolean {
        // Empty audio, or a caller that has already cancelled, returns false without building a
        // track.
        if (audio.samples.isEmpty() || !keepGoing()) return false
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(audio.sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // The floor is one frame per hertz, and a negative error code is also lifted to it. The
        // value is then multiplied by 4 bytes per float: at 24000 Hz that is 96000 bytes, which is
        // one second of mono audio.
        val minBytes = AudioTrack.getMinBufferSize(
            audio.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_FLOAT
        ).coerceAtLeast(audio.sampleRate)
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(minBytes * Float.SIZE_BYTES)
            .build()
        // The new track is published before playing, so an older play sees `active` change and
        // leaves its loop. Its track is released here, and its own compareAndSet then fails, so it
        // skips a second release.
        active.getAndSet(track)?.let { previous ->
            runCatching {
                previous.stop()
                previous.flush()
                previous.release()
            }
        }

        var written = 0
        try {
            track.play()
            // A blocking write may accept fewer samples than asked, so the offset advances by the
            // count returned. Cancellation and ownership are rechecked between writes.
            while (written < audio.samples.size && keepGoing() && active.get() === track) {
                val result = track.write(
                    audio.samples,
                    written,
                    audio.samples.size - written,
                    AudioTrack.WRITE_BLOCKING
                )
                // Zero or a negative error code returns false, and the finally block still
                // releases the track.
                if (result <= 0) return false
                written += result
            }
            // Writing only queues samples. This polls every 10 ms until the head position, counted
            // in frames (one float each in mono), reaches the written count.
            while (keepGoing() && active.get() === track && track.playbackHeadPosition < written) {
                Thread.sleep(10)
            }
            return keepGoing() && written == audio.samples.size
        } catch (e: Exception) {
            return false
        } finally {
            // The track is torn down only if this call still owns it. If stop() or a newer play
            // took it, that path has already released it.
            if (active.compareAndSet(track, null)) {
                runCatching { track.stop() }
                runCatching { track.flush() }
                track.release()
            }
        }
    }

    /**
     * Pause then flush discards queued audio instead of letting it drain. The running play loop
     * sees `active` become null and returns.
     */
    override fun stop() {
        active.getAndSet(null)?.let { track ->
            runCatching { track.pause() }
            runCatching { track.flush() }
            runCatching { track.stop() }
            track.release()
        }
    }

    override fun close() = stop()
}
