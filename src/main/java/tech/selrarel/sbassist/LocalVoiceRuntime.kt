/*
 * Exposes the on-device speech-to-text pipeline as one-call helpers that tie together model files
 * (LocalModelManager), calibrated thread counts (CalibrationRuntime) and the shared
 * LocalWhisperEngine singleton. A typical order is prepareAsync to load and warm the model, then
 * transcribe or previewDecoder for decoding, cancelFinal to interrupt, and release to free the
 * native model handles.
 */
package tech.selrarel.sbassist

import android.content.Context
import kotlin.concurrent.thread
import tech.selrarel.sbassist.stt.CalibrationRuntime
import tech.selrarel.sbassist.stt.PreviewDecoder

internal object LocalVoiceRuntime {
    fun modelState(
        context: Context,
        tier: LocalModelTier = LocalModelTier.FAST,
    ): LocalModelState = LocalModelManager(context).state(tier)

    fun prepareAsync(
        context: Context,
        tier: LocalModelTier = LocalModelTier.FAST,
        onProgress: (Int) -> Unit = {},
        onReady: (Boolean) -> Unit = {},
    ) {
        val appContext = context.applicationContext
        // The readiness work runs on a new background thread, so onProgress and onReady are also
        // invoked on that thread, not on the caller's.
        thread(name = "sb-local-model") {
            // Ready is true only if ensureReady completes, the engine loads the tier, and
            // calibration yields at least one final thread; any thrown exception becomes false.
            val ready = runCatching {
                LocalModelManager(appContext).ensureReady(tier, onProgress)
                LocalWhisperEngine.get(appContext).warm(tier) &&
                    CalibrationRuntime(appContext).ensureCalibrated().finalThreads > 0
            }.getOrDefault(false)
            onReady(ready)
        }
    }

    fun transcribe(
        context: Context,
        audio: RecordedAudio,
        tier: LocalModelTier = LocalModelTier.FAST,
        prompt: String? = null,
    ): LocalTranscription {
        val appContext = context.applicationContext
        val engine = LocalWhisperEngine.get(appContext)
        val profile = CalibrationRuntime(context).profileOrDefault()
        // Unlike ensureAndTranscribe, the model is not prepared here, so an unprepared tier makes
        // the engine throw instead of starting preparation.
        return engine.transcribe(audio, prompt, profile.finalThreads, tier)
    }

    fun previewDecoder(
        context: Context,
        prompt: () -> String? = { null },
    ): PreviewDecoder {
        val appContext = context.applicationContext
        val engine = LocalWhisperEngine.get(appContext)
        return object : PreviewDecoder {
            override fun decode(audio: RecordedAudio): String {
                // The profile and the prompt lambda are re-read on every decode, so changes made
                // between calls take effect on the next preview.
                val profile = CalibrationRuntime(context).profileOrDefault()
                return engine.preview(
                    audio = audio,
                    prompt = prompt(),
                    threads = profile.previewThreads,
                    tier = LocalModelTier.FAST,
                )
            }

            override fun cancel() = engine.cancelPreview()
        }
    }

    fun cancelFinal(context: Context) {
        LocalWhisperEngine.get(context.applicationContext).cancelFinal()
    }

    fun ensureAndTranscribe(
        context: Context,
        audio: RecordedAudio,
        tier: LocalModelTier = LocalModelTier.FAST,
        prompt: String? = null,
        onProgress: (Int) -> Unit = {},
    ): LocalTranscription {
        val appContext = context.applicationContext
        // This blocks the calling thread until the model for the tier is ready, so it should not
        // be called on the main thread.
        LocalModelManager(appContext).ensureReady(tier, onProgress)
        val profile = CalibrationRuntime(appContext).profileOrDefault()
        val engine = LocalWhisperEngine.get(appContext)
        return engine.transcribe(audio, prompt, profile.finalThreads, tier)
    }

    fun release() {
        // After this, the next LocalWhisperEngine.get builds a new engine, which reloads the model
        // on first use.
        LocalWhisperEngine.release()
    }
}
