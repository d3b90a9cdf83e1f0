/*
 * Benchmarks local Whisper transcription at several thread counts on a bundled clip and keeps the
 * chosen profile in private shared preferences. ensureCalibrated reuses a stored profile that
 * isUsable accepts. Otherwise it loads the model, times one transcription per candidate count
 * under a cancel timer, passes the samples to CalibrationPolicy and saves the result.
 * profileOrDefault only reads and never benchmarks. Every early exit returns an unsaved safe
 * default, so a later call tries again.
 */
package tech.selrarel.sbassist.stt

import android.content.Context
import android.os.Build
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import tech.selrarel.sbassist.LocalModelManager
import tech.selrarel.sbassist.R
import tech.selrarel.sbassist.RecordedAudio
import tech.selrarel.sbassist.RuntimePolicy
import tech.selrarel.sbassist.WhisperNative

class CalibrationRuntime(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE
    )

    /**
     * Returns the stored profile when it matches the current model hash and device key and is
     * under 30 days old, or else a safe default stamped now.
     */
    fun profileOrDefault(
        nowMs: Long = System.currentTimeMillis()
    ): CalibrationProfile {
        val modelSha = LocalModelManager.MODEL_SHA256
        val device = deviceKey()
        return load()
            ?.takeIf { it.isUsable(nowMs, modelSha, device) }
            ?: CalibrationProfile.safeDefault(
                nowMs,
                modelSha,
                device
            )
    }

    fun ensureCalibrated(
        nowMs: Long = System.currentTimeMillis()
    ): CalibrationProfile = synchronized(calibrationLock) {
        val model = LocalModelManager.MODEL_SHA256
        val device = deviceKey()
        load()?.takeIf { it.isUsable(nowMs, model, device) }?.let { return it }

        // Without a ready model file, or while the device is too hot, nothing is benchmarked, so
        // the default is returned and nothing is saved.
        val modelFile = LocalModelManager(app).readyFile()
            ?: return profileOrDefault(nowMs)
        if (RuntimePolicy.thermalStatus(app) >=
            THERMAL_SEVERE
        ) {
            return profileOrDefault(nowMs)
        }
        val wav = app.resources
            .openRawResource(R.raw.calibration_sv)
            .use { it.readBytes() }
        val audio =
            RecordedAudio.fromWav(
                wav,
                TARGET_SAMPLE_RATE
            )
        // Converts bytes to milliseconds at two bytes per sample, so 320,000 bytes at 16,000 Hz
        // give 10,000 ms.
        val audioMs = audio.pcm16le.size * 1_000L /
            (audio.sampleRate * 2L)
        val samples = audio.toFloatSamples()
        val ctx =
            WhisperNative.nativeInit(modelFile.absolutePath)
        // A zero handle means the model did not load.
        if (ctx == 0L) {
            return profileOrDefault(nowMs)
        }
        // The thread is a daemon, so a pending timer never keeps the process alive.
        val worker = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "sbassist-calibration-timeout").apply {
                isDaemon = true
            }
        }
        val results = mutableListOf<CalibrationSample>()
        try {
            // Each candidate gets one timed run on the same context, and a hot device stops the
            // loop early with fewer samples.
            for (threads in THREAD_CANDIDATES) {
                val thermalBefore = RuntimePolicy
                    .thermalStatus(app)
                if (thermalBefore >=
                    THERMAL_SEVERE
                ) {
                    break
                }
                val started = System.nanoTime()
                // Abort a run that exceeds the per-sample timeout.
                val timeout = worker.schedule(
                    { WhisperNative.nativeCancel(ctx, false) },
                    SAMPLE_TIMEOUT_SECONDS,
                    TimeUnit.SECONDS
                )
                val text = WhisperNative.nativeTranscribe(
                    ctx,
                    samples,
                    threads,
                    null,
                    false
                )
                // Drops the pending timer so it cannot fire during the next candidate's run.
                timeout.cancel(false)
                val elapsed = (System.nanoTime() - started) /
                    1_000_000L
                // Blank or null text marks the run incomplete, and the thermal status records the
                // hotter of the readings taken before and after.
                results +=
                    CalibrationSample(
                        threads = threads,
                        audioMs = audioMs,
                        decodeMs = elapsed,
                        completed = !text.isNullOrBlank(),
                        thermalStatus = maxOf(
                            thermalBefore,
                            RuntimePolicy.thermalStatus(app)
                        )
                    )
            }
        } finally {
            // Stops the timer thread and waits up to a second before freeing the context that its
            // cancel task uses.
            worker.shutdownNow()
            worker.awaitTermination(1, TimeUnit.SECONDS)
            WhisperNative.nativeFree(ctx)
        }
        // Only a successful selection is saved, and if no sample qualifies the unsaved default is
        // returned.
        return CalibrationPolicy.select(
            results,
            nowMs,
            LocalModelManager.MODEL_SHA256,
            deviceKey()
        )?.also(::save)
            ?: profileOrDefault(nowMs)
    }

    /**
     * A missing measured-at key means nothing was ever saved. Any read or validation failure, such
     * as an unknown backend name or values that fail the profile's checks, gives null instead of
     * throwing.
     */
    private fun load(): CalibrationProfile? =
        runCatching {
            if (!prefs.contains(KEY_MEASURED_AT)) {
                return@runCatching null
            }
            CalibrationProfile(
                finalThreads = prefs.getInt(
                    KEY_FINAL_THREADS,
                    4
                ),
                previewThreads = prefs.getInt(
                    KEY_PREVIEW_THREADS,
                    2
                ),
                previewCadenceMs = prefs.getLong(
                    KEY_PREVIEW_CADENCE,
                    1_000L
                ),
                backend = InferenceBackend.valueOf(
                    prefs.getString(
                        KEY_BACKEND,
                        InferenceBackend.CPU.name
                    )!!
                ),
                measuredAtMs = prefs.getLong(
                    KEY_MEASURED_AT,
                    0L
                ),
                modelSha256 = prefs.getString(
                    KEY_MODEL,
                    ""
                ).orEmpty(),
                deviceFingerprint = prefs.getString(
                    KEY_DEVICE,
                    ""
                ).orEmpty()
            )
        }.getOrNull()

    /**
     * Writes every field that load reads, and apply commits to memory at once and to disk in the
     * background.
     */
    private fun save(profile: CalibrationProfile) {
        prefs.edit()
            .putInt(KEY_FINAL_THREADS, profile.finalThreads)
            .putInt(KEY_PREVIEW_THREADS, profile.previewThreads)
            .putLong(
                KEY_PREVIEW_CADENCE,
                profile.previewCadenceMs
            )
            .putString(KEY_BACKEND, profile.backend.name)
            .putLong(KEY_MEASURED_AT, profile.measuredAtMs)
            .putString(KEY_MODEL, profile.modelSha256)
            .putString(KEY_DEVICE, profile.deviceFingerprint)
            .apply()
    }

    /**
     * Hex SHA-256 of the manufacturer, model, device and SDK level, so a different phone or an SDK
     * level change invalidates the stored profile.
     */
    private fun deviceKey(): String {
        val raw = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.VERSION.SDK_INT.toString()
        ).joinToString("|")
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte ->
                "%02x".format(byte)
            }
    }

    private companion object {
        val calibrationLock = Any()
        const val PREFS = "stt_calibration_v1"
        const val KEY_FINAL_THREADS = "final_threads"
        const val KEY_PREVIEW_THREADS = "preview_threads"
        const val KEY_PREVIEW_CADENCE = "preview_cadence_ms"
        const val KEY_BACKEND = "backend"
        const val KEY_MEASURED_AT = "measured_at_ms"
        const val KEY_MODEL = "model_sha256"
        const val KEY_DEVICE = "device_key"
        /**
         * Per-run limit after which the transcription is cancelled.
         */
        const val SAMPLE_TIMEOUT_SECONDS = 8L
        const val TARGET_SAMPLE_RATE = 16_000
        const val THERMAL_SEVERE = 4
        val THREAD_CANDIDATES = listOf(2, 3, 4, 6)
    }
}
