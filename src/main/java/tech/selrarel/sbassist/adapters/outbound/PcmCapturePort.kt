/*
 * Runs one speech capture per generation number. begin takes audio focus and starts a recorder
 * plus a streaming preview recognizer; at endpoint it either stores the captured audio or falls
 * back to the last visible partial. finalize then takes that audio on a background thread, picks a
 * local or server route, may retry locally with the quality tier, and emits a final transcript or
 * a failure. activeGeneration is the shared gate: recorder and recognizer callbacks are dropped
 * unless their generation still matches it, and cancel or close reset it to -1.
 */
package tech.selrarel.sbassist.adapters.outbound

import android.content.Context
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import tech.selrarel.sbassist.LocalModelState
import tech.selrarel.sbassist.LocalModelTier
import tech.selrarel.sbassist.LocalVoiceRuntime
import tech.selrarel.sbassist.RecordedAudio
import tech.selrarel.sbassist.RuntimePolicy
import tech.selrarel.sbassist.SbClient
import tech.selrarel.sbassist.SpeechAudioSession
import tech.selrarel.sbassist.SttEngine
import tech.selrarel.sbassist.SttRoute
import tech.selrarel.sbassist.VoiceFlowConfig
import tech.selrarel.sbassist.WhisperRecorder
import tech.selrarel.sbassist.auth.SecureTokenStore
import tech.selrarel.sbassist.chooseSttRoute
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.FailureCategory
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.ports.CapturePort
import tech.selrarel.sbassist.stt.CalibrationRuntime
import tech.selrarel.sbassist.stt.PreviewPolicy
import tech.selrarel.sbassist.stt.RecognitionProfile
import tech.selrarel.sbassist.stt.RecognitionQualityPolicy
import tech.selrarel.sbassist.stt.StreamingRecognizer
import tech.selrarel.sbassist.stt.VisiblePartialBuffer
import tech.selrarel.sbassist.stt.executeSttRoute
import tech.selrarel.sbassist.stt.prompt

/** Capture port that records speech, streams preview transcripts and produces the final transcript. */
internal class PcmCapturePort(
    private val context: Context,
    private val audioSession: SpeechAudioSession,
    private val engine: () -> SttEngine,
    private val flow: () -> VoiceFlowConfig,
    private val modelTier: () -> LocalModelTier,
    private val vocabulary: () -> List<String>,
    private val mode: () -> InteractionMode,
    private val recognitionProfile: () -> RecognitionProfile,
    private val tokenStore: SecureTokenStore,
    private val onReady: () -> Unit,
    private val onFirstPreview: () -> Unit,
    private val onEndpoint: () -> Unit,
    private val onSttDone: () -> Unit,
    private val onAmplitude: (Float) -> Unit,
    private val onProgress: (Int) -> Unit,
) : CapturePort, Closeable {
    /**
     * A single daemon thread, so submitted finals run one at a time in submission order and never
     * keep the process alive. The same executor is also handed to the streaming recognizer.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "sbassist-stt").apply { isDaemon = true }
    }

    /**
     * Audio passed from the recorder's onDone to finalize, keyed by generation. remove hands an
     * entry to only one caller, so a second finalize for the same generation reports
     * missing_audio.
     */
    private val pendingAudio = ConcurrentHashMap<Long, RecordedAudio>()
    /**
     * -1 means no capture is active. Generations are treated as non-negative, since begin and
     * close test for >= 0. Volatile so that callbacks on other threads see the latest value.
     */
    @Volatile private var activeGeneration = -1L
    /**
     * Holds the preview text shown for a generation. takeFallback turns it into the final
     * transcript when there is no audio or final STT fails.
     */
    private val visiblePartials = VisiblePartialBuffer()
    /**
     * The emit callback from the latest successful begin, used by onPartial. It is nulled on
     * cancel and close, so late partials have no target.
     */
    @Volatile private var eventSink: ((AssistantEvent) -> Unit)? = null
    @Volatile private var recorder: WhisperRecorder? = null
    private val streamingRecognizer = StreamingRecognizer(
        decoder = LocalVoiceRuntime.previewDecoder(context) {
            // Passed as a lambda, so the prompt reflects the profile, vocabulary and mode current
            // whenever it is invoked, not the values at construction.
            recognitionProfile().prompt(vocabulary(), mode())
        },
        executor = executor,
        onPartial = onPartial@{ generation, text ->
            if (activeGeneration != generation) return@onPartial
            // A null from accept means there is nothing to show, so neither onFirstPreview nor an
            // event fires.
            val visible = visiblePartials.accept(generation, text) ?: return@onPartial
            onFirstPreview()
            eventSink?.invoke(AssistantEvent.PartialTranscript(generation, visible))
        },
    )

    override fun prepare(generation: Long, emit: (AssistantEvent) -> Unit) {
        // Starts asynchronous local model warm-up when the local engine is selected.
        if (engine() == SttEngine.LOCAL) LocalVoiceRuntime.prepareAsync(context, modelTier())
        // Prepared is emitted at once; it does not wait for the asynchronous warm-up to finish.
        emit(AssistantEvent.Prepared(generation))
    }

    override fun begin(generation: Long, emit: (AssistantEvent) -> Unit) {
        // Tears down the previous generation's recognizer and recorder before anything for the new
        // one starts.
        if (activeGeneration >= 0L) streamingRecognizer.cancel(activeGeneration)
        cancelRecorderOnly()
        // If focus is refused, this returns before activeGeneration and eventSink change, and no
        // recorder is left running.
        if (!audioSession.acquire()) {
            emit(AssistantEvent.Failure(generation, "audio_focus", true))
            return
        }
        // Set before the recognizer starts, so its callbacks pass the generation check in
        // onPartial.
        activeGeneration = generation
        eventSink = emit
        visiblePartials.begin(generation)
        streamingRecognizer.start(generation)
        // Preview decoding is enabled only when the FAST model is READY, whatever modelTier()
        // returns, and RuntimePolicy allows local work under the current thermal and power-save
        // state. Otherwise previewPolicy is null.
        val shouldTryLocal = LocalVoiceRuntime.modelState(context, LocalModelTier.FAST) ==
                LocalModelState.READY && RuntimePolicy.shouldUseLocal(
            modelReady = true,
            thermalStatus = RuntimePolicy.thermalStatus(context),
            powerSave = RuntimePolicy.powerSave(context),
        )
        val recorder = WhisperRecorder(
            context = context,
            endpointMs = flow().endpointMs,
            onReady = onReady,
            onAmplitude = { value ->
                if (activeGeneration == generation) onAmplitude(value)
            },
            previewPolicy = if (shouldTryLocal) {
                // The cadence comes from the calibration profile. Previews wait for 1,200 ms of
                // speech and decode at most the last 10,000 ms of audio.
                PreviewPolicy(
                    cadenceMs = CalibrationRuntime(context).profileOrDefault().previewCadenceMs,
                    minSpeechMs = MIN_PREVIEW_SPEECH_MS,
                    windowMs = PREVIEW_WINDOW_MS,
                )
            } else {
                null
            },
            onPreview = { preview, sequence -> streamingRecognizer.offer(generation, preview, sequence) },
            onDone = done@{ audio ->
                // Audio focus is released as soon as capture ends, before final STT runs.
                audioSession.release()
                // Focus is released even for a stale capture, but everything after this applies
                // only to the current generation.
                if (activeGeneration != generation) return@done
                // Stops preview decoding so no partial can arrive after the endpoint.
                streamingRecognizer.cancel(generation)
                onEndpoint()
                // With no audio, the last visible partial becomes the final transcript. If there
                // is none, a NO_SPEECH failure is emitted.
                if (audio == null) {
                    visiblePartials.takeFallback(generation)
                        ?.let { text -> emit(AssistantEvent.FinalTranscript(generation, text)) }
                        ?: emit(AssistantEvent.Failure(generation, "no_speech", true, FailureCategory.NO_SPEECH))
                } else {
                    // EndpointReached tells the caller that finalize can now pick up this stored
                    // audio.
                    pendingAudio[generation] = audio
                    emit(AssistantEvent.EndpointReached(generation))
                }
            },
        )
        recorder.start()
        // Stored so that stop, stopCurrent and cancelRecorderOnly can reach this recorder.
        this.recorder = recorder
    }

    override fun finalize(generation: Long, emit: (AssistantEvent) -> Unit) {
        // Fails when finalize runs before the endpoint stored audio, after cancel removed it, or a
        // second time for the same generation.
        val audio = pendingAudio.remove(generation) ?: run {
            emit(AssistantEvent.Failure(generation, "missing_audio", true))
            return
        }
        executor.submit {
            try {
                // A GOOGLE preference is treated as LOCAL for the final transcript; other engines
                // pass through unchanged.
                val localEngine = engine().let { if (it == SttEngine.GOOGLE) SttEngine.LOCAL else it }
                val tier = modelTier()
                val profile = recognitionProfile()
                val promptText = profile.prompt(vocabulary(), mode())
                // A stored session is the only thing that makes the server route available.
                val session = tokenStore.load()
                val localState = LocalVoiceRuntime.modelState(context, tier)
                // thermalSevere is true only when the model is READY but RuntimePolicy refuses
                // local work.
                val route = chooseSttRoute(
                    preferred = localEngine,
                    modelState = localState,
                    thermalSevere = localState == LocalModelState.READY &&
                        !RuntimePolicy.shouldUseLocal(
                            modelReady = true,
                            thermalStatus = RuntimePolicy.thermalStatus(context),
                            powerSave = RuntimePolicy.powerSave(context),
                        ),
                    serverAvailable = session != null,
                )
                // When the server wins over a preferred local engine, the local model is warmed
                // for later requests.
                if (route == SttRoute.SERVER && localEngine == SttEngine.LOCAL) {
                    LocalVoiceRuntime.prepareAsync(context, tier)
                }
                // The local path retries when the fast result failed or shouldRetry says it is
                // weak, but only if the QUALITY model is READY and the current tier is FAST. For
                // example, if the fast decode throws and quality is ready, quality runs; if that
                // also throws, there is no fast value to keep, so the quality error propagates.
                val text = executeSttRoute(
                    route = route,
                    local = {
                        val selectedLocal = runCatching {
                            LocalVoiceRuntime.transcribe(context, audio, tier, promptText)
                        }
                        val hasQualityModel =
                            LocalVoiceRuntime.modelState(context, LocalModelTier.QUALITY) ==
                                LocalModelState.READY
                        // Retry with the quality model when the fast result failed or is judged weak.
                        val selectedResult = if (
                            selectedLocal.getOrNull()?.let { result ->
                                RecognitionQualityPolicy.shouldRetry(
                                    text = result.text,
                                    confidence = result.confidence,
                                    currentTier = tier,
                                    qualityReady = hasQualityModel,
                                )
                            } != false && hasQualityModel && tier == LocalModelTier.FAST
                        ) {
                            // On success, choose picks between both results, or quality is used
                            // alone if fast failed. On failure, a fast result with non-null text
                            // is kept; otherwise the quality error is rethrown.
                            runCatching {
                                LocalVoiceRuntime.transcribe(
                                    context, audio, LocalModelTier.QUALITY, promptText,
                                )
                            }.fold(
                                onSuccess = { quality ->
                                    selectedLocal.getOrNull()?.let { fast ->
                                        RecognitionQualityPolicy.choose(
                                            fast = fast,
                                            quality = quality,
                                        )
                                    } ?: quality
                                },
                                onFailure = {
                                    selectedLocal.getOrNull()?.takeIf { it.text != null } ?: throw it
                                },
                            )
                        } else {
                            // No retry applies here, so a failed fast decode rethrows its own
                            // exception.
                            selectedLocal.getOrThrow()
                        }
                        selectedResult.text
                    },
                    server = session?.let {
                        { SbClient(it).transcribe(audio.toWav(), profile.wireValue) }
                    },
                    ensureLocal = {
                        LocalVoiceRuntime.ensureAndTranscribe(
                            context, audio, tier, promptText, onProgress,
                        ).text
                    },
                    onSource = { selected ->
                        emit(AssistantEvent.RecognitionSourceSelected(generation, selected))
                    },
                )
                // Partials are cleared before the final is emitted, so the buffer no longer holds
                // fallback text for this generation.
                onSttDone()
                visiblePartials.clear(generation)
                emit(AssistantEvent.FinalTranscript(generation, text))
            } catch (failure: Throwable) {
                // Clearing the token means later finals load no session, and the server route
                // becomes unavailable.
                if (failure is SbClient.PairingRevoked) tokenStore.clear()
                // Any failure still yields a final transcript if preview text was shown.
                visiblePartials.takeFallback(generation)?.let {
                    onSttDone()
                    emit(AssistantEvent.FinalTranscript(generation, it))
                } ?: run {
                    emit(
                        AssistantEvent.Failure(
                            generation,
                            contentFreeCode("stt", failure),
                            true,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Stop requests for an older generation are ignored.
     */
    override fun stop(generation: Long) {
        if (activeGeneration == generation) recorder?.stop()
    }

    override fun cancel(generation: Long) {
        // Full teardown happens only for the active generation.
        if (activeGeneration == generation) {
            activeGeneration = -1L
            eventSink = null
            visiblePartials.clear(generation)
            streamingRecognizer.cancel(generation)
            LocalVoiceRuntime.cancelFinal(context)
            cancelRecorderOnly()
            audioSession.release()
        }
        // Runs for any generation, so stale stored audio can no longer be finalized.
        pendingAudio.remove(generation)
    }

    /**
     * No generation check; acts on whatever recorder is current.
     */
    fun stopCurrent() { recorder?.stop() }

    /**
     * Drops the recorder only, leaving generation, recognizer and audio focus untouched. begin
     * relies on this before creating a new recorder.
     */
    private fun cancelRecorderOnly() {
        recorder?.cancel()
        recorder = null
    }

    override fun close() {
        // Read before the reset so that the old generation's recognizer and partials can still be
        // cleared.
        val previousGeneration = activeGeneration
        activeGeneration = -1L
        eventSink = null
        if (previousGeneration >= 0L) streamingRecognizer.cancel(previousGeneration)
        if (previousGeneration >= 0L) visiblePartials.clear(previousGeneration)
        LocalVoiceRuntime.cancelFinal(context)
        streamingRecognizer.close()
        cancelRecorderOnly()
        pendingAudio.clear()
        audioSession.release()
        // shutdownNow interrupts a running final and discards queued ones, so their emit calls
        // never happen.
        executor.shutdownNow()
    }

    private companion object {
        // Minimum speech captured before preview decoding starts.
        const val MIN_PREVIEW_SPEECH_MS = 1_200L

        // Maximum captured audio window handed to a preview decode.
        const val PREVIEW_WINDOW_MS = 10_000L
    }
}
