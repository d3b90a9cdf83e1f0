/*
 * Records microphone audio on its own thread until a stop request or the endpoint logic ends the
 * utterance, then hands the PCM bytes to onDone. start() resets the stop and discard flags and
 * launches runLoop. stop() lets the loop finish and report, while cancel() also blocks the report
 * through done(). Each frame is measured for the level callback, appended to the in-memory buffer,
 * classified by the speech detector and fed to CaptureEndpoint, whose outcome also controls
 * preview snapshots. If the recorder cannot be created or fails while running, null is reported
 * instead of audio.
 */
package tech.selrarel.sbassist

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.math.sqrt
import tech.selrarel.sbassist.stt.PreviewAudio
import tech.selrarel.sbassist.stt.PreviewPolicy
import tech.selrarel.sbassist.stt.previewWindow

/**
 * Captures 16 kHz mono 16-bit PCM for the on-device engine. The audio is kept in
 * memory, and a [CaptureEndpoint] fed by a [SpeechDetector] decides when the
 * utterance is finished.
 */
internal class WhisperRecorder(
    private val context: Context,
    endpointMs: Int,
    private val onReady: () -> Unit = {},
    private val onAmplitude: (Float) -> Unit,
    /** Optional policy deciding when to offer preview audio. */
    private val previewPolicy: PreviewPolicy? = null,
    /** Receives the latest preview window and the capture time in ms. */
    private val onPreview: (PreviewAudio, Long) -> Unit = { _, _ -> },
    /** Called on the capture thread; null when nothing usable was captured, skipped after cancel. */
    private val onDone: (RecordedAudio?) -> Unit,
) {
    private companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_SAMPLES = 512
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }

    // Passes the constructor argument through VoiceFlowConfig.normalized() and keeps only its
    // endpointMs, so the endpoint uses the normalized value rather than the raw one.
    private val endpointMs: Int = VoiceFlowConfig(
        autoSend = true,
        endpointMs = endpointMs,
    ).normalized().endpointMs
    // Written by stop() and cancel() from the caller's thread and polled by the capture thread,
    // hence volatile.
    @Volatile
    private var stopFlag = false

    @Volatile
    private var discard = false
    private var thread: Thread? = null

    fun start() {
        stopFlag = false
        discard = false
        val captureThread = Thread { runLoop() }
        captureThread.start()
        thread = captureThread
    }

    fun stop() {
        stopFlag = true
    }

    /** Stop and discard the audio: no callback fires (teardown / errors). */
    fun cancel() {
        discard = true
        stopFlag = true
    }

    // All results leave through this method, so once cancel() has run nothing reaches onDone, not
    // even null.
    private fun done(result: RecordedAudio?) {
        if (discard) return
        onDone(result)
    }

    private fun runLoop() {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (minBuffer <= 0) {
            done(null)
            return
        }
        // At least 16000 bytes, which is half a second of 16-bit mono audio.
        val bufferBytes = maxOf(minBuffer, SAMPLE_RATE)

        val audioRecord = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, bufferBytes)
        } catch (_: SecurityException) {
            done(null)
            return
        }
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release()
            done(null)
            return
        }

        val pcm = ByteArrayOutputStream()
        val frame = ShortArray(FRAME_SAMPLES)
        val endpoint = CaptureEndpoint(endpointMs)
        val speechDetector =
            createSpeechDetector(context)
        var lastPreviewMs: Long? = null

        try {
            audioRecord.startRecording()
            // An exception thrown by onReady is swallowed so that it cannot end the capture.
            runCatching { onReady() }
            while (!stopFlag) {
                val read = audioRecord.read(frame, 0, frame.size)
                // Reads of zero, or negative error codes, are skipped without ending the loop.
                if (read <= 0) continue

                var sumSq = 0.0
                for (i in 0 until read) {
                    val s = frame[i].toDouble()
                    sumSq += s * s
                }
                val rms = sqrt(sumSq / read) / 32768.0
                // The level is scaled by 6 and clamped: an RMS of 0.1 reports 0.6, and anything
                // from about 0.167 up reports 1.0.
                onAmplitude((rms * 6.0).coerceIn(0.0, 1.0).toFloat())

                // Stores each sample as two bytes, low byte first (little-endian).
                for (i in 0 until read) {
                    val s = frame[i].toInt()
                    pcm.write(s and 0xFF)
                    pcm.write((s shr 8) and 0xFF)
                }

                // Counted in whole milliseconds: a full 512-sample frame counts as 32 ms, and the
                // fraction left by a short read is dropped.
                val frameMs = read * 1000 / SAMPLE_RATE
                val speechFrame = if (read == frame.size) frame else frame.copyOf(read)
                val outcome = endpoint.accept(speechDetector.isSpeech(speechFrame), frameMs)
                val policy = previewPolicy
                if (outcome == EndpointState.CONTINUE &&
                    policy != null &&
                    policy.shouldOffer(
                        endpoint.totalMs,
                        endpoint.speechMs,
                        lastPreviewMs,
                    )
                ) {
                    lastPreviewMs = endpoint.totalMs
                    // Copies the whole buffer captured so far and passes it to previewWindow with
                    // the policy's windowMs.
                    val current = RecordedAudio(pcm.toByteArray(), SAMPLE_RATE)
                    runCatching {
                        onPreview(
                            previewWindow(current, policy.windowMs),
                            endpoint.totalMs,
                        )
                    }
                }
                // Any outcome other than CONTINUE ends the loop, and the normal teardown below
                // then runs.
                if (outcome != EndpointState.CONTINUE) break
            }
        } catch (_: Exception) {
            // Device errors end the capture without a result.
            runCatching { audioRecord.stop() }
            audioRecord.release()
            speechDetector.close()
            done(null)
            return
        }

        runCatching { audioRecord.stop() }
        audioRecord.release()
        speechDetector.close()

        val audio = pcm.toByteArray()
        // Needs detected speech and at least half a second of audio.
        if (!endpoint.speechStarted || audio.size < SAMPLE_RATE) {
            done(null)
            return
        }
        done(RecordedAudio(audio, SAMPLE_RATE))
    }
}
