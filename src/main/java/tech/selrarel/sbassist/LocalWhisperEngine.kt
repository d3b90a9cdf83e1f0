/*
 * Wraps the native Whisper bindings around two independent model handles, one for final
 * transcription and one for live previews, each guarded by its own lock so a preview can run while
 * a final decode is in progress. A handle of 0 means no model is loaded, and the stored tier lets
 * each path free and reload its handle when a different tier is requested. Cancellation reads the
 * volatile handles without locking, so it can reach a decode that is holding its lock. A
 * process-wide singleton is created lazily by get and torn down by release.
 */
package tech.selrarel.sbassist

import android.content.Context

internal class LocalWhisperEngine private constructor(context: Context) : AutoCloseable {
    private val manager = LocalModelManager(context.applicationContext)
    private val finalLock = Any()
    private val previewLock = Any()

    @Volatile private var finalHandle = 0L
    @Volatile private var finalTier: LocalModelTier? = null
    @Volatile private var previewHandle = 0L
    @Volatile private var previewTier: LocalModelTier? = null

    /**
     * Returns true at once when the final handle already holds this tier; otherwise it frees any
     * other tier and reports false if the model file is not ready or native init returns 0.
     */
    fun warm(tier: LocalModelTier = LocalModelTier.FAST): Boolean =
        synchronized(finalLock) {
            if (finalHandle != 0L && finalTier == tier) return true
            if (finalHandle != 0L) WhisperNative.nativeFree(finalHandle)
            finalHandle = 0L
            finalTier = null
            val model = manager.readyFile(tier) ?: return false
            finalHandle = WhisperNative.nativeInit(model.absolutePath)
            if (finalHandle != 0L) finalTier = tier
            finalHandle != 0L
        }

    fun transcribe(
        audio: RecordedAudio,
        prompt: String? = null,
        threads: Int = DEFAULT_FINAL_THREADS,
        tier: LocalModelTier = LocalModelTier.FAST,
    ): LocalTranscription = synchronized(finalLock) {
        // A missing handle or a tier mismatch (for example loaded FAST while asked for another
        // tier) triggers a reload, which throws IllegalStateException if the file is missing or
        // init fails.
        if (finalHandle == 0L || finalTier != tier) {
            if (finalHandle != 0L) WhisperNative.nativeFree(finalHandle)
            finalHandle = 0L
            finalTier = null
            val model = manager.readyFile(tier)
                ?: error("Den lokala språkmodellen är inte redo")
            finalHandle = WhisperNative.nativeInit(model.absolutePath)
            if (finalHandle == 0L) error("Den lokala språkmodellen kunde inte starta")
            finalTier = tier
        }
        // Timing starts after any model load, so durationMs covers only the native decode;
        // 1,500,000,000 ns elapsed gives 1500 ms.
        val start = System.nanoTime()
        val text = WhisperNative.nativeTranscribe(
            finalHandle,
            audio.toFloatSamples(),
            threads,
            prompt,
            /* preview = */ false,
        )?.trim().orEmpty()
        // Blank output is treated as a failure and throws, so callers never receive an empty final
        // transcription.
        if (text.isBlank()) error("Den lokala modellen hörde inget")
        LocalTranscription(
            text = text,
            durationMs = (System.nanoTime() - start) / 1_000_000L,
            confidence = WhisperNative.nativeLastConfidence(finalHandle, preview = false),
        )
    }

    fun preview(
        audio: RecordedAudio,
        prompt: String? = null,
        threads: Int = DEFAULT_PREVIEW_THREADS,
        tier: LocalModelTier = LocalModelTier.FAST,
    ): String = synchronized(previewLock) {
        if (previewHandle == 0L || previewTier != tier) {
            if (previewHandle != 0L) WhisperNative.nativeFree(previewHandle)
            previewHandle = 0L
            previewTier = null
            // Unlike transcribe, the preview path never throws for a missing model or a failed
            // init; it returns an empty string.
            val model = manager.readyFile(tier) ?: return@synchronized ""
            previewHandle = WhisperNative.nativeInit(model.absolutePath)
            if (previewHandle == 0L) return@synchronized ""
            previewTier = tier
        }
        WhisperNative.nativeTranscribe(
            previewHandle,
            audio.toFloatSamples(),
            threads,
            prompt,
            /* preview = */ true,
        )?.trim().orEmpty()
    }

    fun cancelPreview() {
        // The volatile handle is copied once so the check and the cancel call use the same value,
        // without waiting for previewLock.
        val handle = previewHandle
        if (handle != 0L) WhisperNative.nativeCancel(handle, preview = true)
    }

    fun cancelFinal() {
        val handle = finalHandle
        if (handle != 0L) WhisperNative.nativeCancel(handle, preview = false)
    }

    override fun close() {
        // Cancels are sent before the locks are taken, because a running decode keeps its lock
        // until the native call returns.
        cancelFinal()
        cancelPreview()
        synchronized(finalLock) {
            if (finalHandle != 0L) WhisperNative.nativeFree(finalHandle)
            finalHandle = 0L
            finalTier = null
        }
        synchronized(previewLock) {
            if (previewHandle != 0L) WhisperNative.nativeFree(previewHandle)
            previewHandle = 0L
            previewTier = null
        }
    }

    companion object {
        private const val DEFAULT_FINAL_THREADS = 4
        private const val DEFAULT_PREVIEW_THREADS = 2
        @Volatile private var singleton: LocalWhisperEngine? = null

        /**
         * Double-checked locking on the volatile field means only the first caller's context is
         * used; later contexts are ignored until release.
         */
        fun get(context: Context): LocalWhisperEngine =
            singleton ?: synchronized(this) {
                singleton ?: LocalWhisperEngine(context).also { singleton = it }
            }

        fun release() {
            synchronized(this) {
                singleton?.close()
                singleton = null
            }
        }
    }
}
