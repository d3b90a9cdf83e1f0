/*
 * Speaks session text through Android's TextToSpeech by walking an ordered chain of engine
 * packages. It stops at the first engine that initialises, yields a usable voice and accepts the
 * utterance; once every engine has failed, it hands over to an optional terminal SpeechPort. A
 * shared monotonic token guards every asynchronous step: each speak or stop call increments it,
 * and callbacks holding an older value shut their engine down or return without emitting. Engine
 * creation and teardown are posted to the main looper. The current engine is kept in `active` so
 * stop can halt it.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import tech.selrarel.sbassist.LocalTtsPolicy
import tech.selrarel.sbassist.LocalVoiceOption
import tech.selrarel.sbassist.adapters.outbound.persistence.AssistantSettings
import tech.selrarel.sbassist.domain.assistant.AssistantEvent
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.domain.voice.TtsSelectionPolicy
import tech.selrarel.sbassist.ports.SpeechPort

internal class AndroidSystemSpeechPort(
    context: Context,
    private val settings: () -> AssistantSettings,
    private val terminalFallback: SpeechPort? = null,
    private val selectionStage: AndroidTtsSelectionStage = AndroidTtsSelectionStage.FULL,
) : SpeechPort, AutoCloseable {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val catalog = AndroidTtsCatalog(app)
    /**
     * Each request captures its own value of this token. compareAndSet(current, current + 1) on
     * completion lets only one outcome emit per request and turns all leftover callbacks of that
     * request stale.
     */
    private val token = AtomicLong(0)

    @Volatile private var active: TextToSpeech? = null

    override fun speak(
        generation: Long,
        text: SessionText,
        emit: (AssistantEvent) -> Unit,
    ) {
        val current = token.incrementAndGet()
        val assistantSettings = settings()
        // "builtin" and "auto" both become null, which passes no explicit engine choice to the
        // selection policy.
        val selected = assistantSettings.ttsMode.takeUnless { it == "builtin" || it == "auto" }
        val installed = catalog.discover(
            Settings.Secure.getString(app.contentResolver, "tts_default_synth"),
        )
        val plan = TtsSelectionPolicy.enginePlan(selected, installed, GOOGLE_TTS_PACKAGE)
        // FULL tries the preferred engines first, then the remaining ones; the other two stages
        // try only their half of the plan.
        val chain = when (selectionStage) {
            AndroidTtsSelectionStage.FULL -> plan.preferred + plan.remaining
            AndroidTtsSelectionStage.PREFERRED -> plan.preferred
            AndroidTtsSelectionStage.REMAINING -> plan.remaining
        }
        // The previous engine and the fallback are stopped on the main thread before the first
        // engine of the new chain is created.
        main.post {
            terminalFallback?.stop()
            stopEngine()
            tryEngine(chain, 0, current, generation, text.value, assistantSettings, emit)
        }
    }

    // Tries each engine of the chain in turn; once all have failed, hands over to the terminal fallback.
    private fun tryEngine(
        chain: List<String?>,
        index: Int,
        current: Long,
        generation: Long,
        text: String,
        assistantSettings: AssistantSettings,
        emit: (AssistantEvent) -> Unit,
    ) {
        // A newer speak or stop has superseded this request, so the chain is abandoned.
        if (current != token.get()) return
        if (index >= chain.size) {
            // Claiming the token makes the fallback, or the failed SpeechCompleted with followUp
            // false, happen at most once. If stop won the race, nothing is emitted.
            if (!token.compareAndSet(current, current + 1)) return
            terminalFallback?.speak(generation, SessionText.of(text), emit)
                ?: emit(AssistantEvent.SpeechCompleted(generation, false))
            return
        }
        val packageName = chain[index]
        // Makes sure only one of onDone, the error callbacks or an immediate ERROR from speak acts
        // on this attempt.
        val pending = AtomicBoolean(true)
        // The init listener refers to tts, but the listener has to be built before the
        // TextToSpeech constructor can return.
        lateinit var tts: TextToSpeech
        val onInit = TextToSpeech.OnInitListener { status ->
            if (current != token.get()) {
                runCatching { tts.shutdown() }
                return@OnInitListener
            }
            val selectedVoice = if (status == TextToSpeech.SUCCESS) {
                runCatching {
                    val voices = tts.voices.orEmpty()
                    val options = voices.map {
                        LocalVoiceOption(
                            it.name,
                            it.locale.toLanguageTag(),
                            it.quality,
                            it.isNetworkConnectionRequired,
                        )
                    }
                    val selected = LocalTtsPolicy.chooseVoice(options, assistantSettings.ttsVoiceName)
                    // Maps the chosen option back to a platform Voice by name. This yields null if
                    // no option was chosen or the voice query threw, and null sends the request on
                    // to the next engine.
                    voices.firstOrNull { it.name == selected?.name }
                }.getOrNull()
            } else {
                null
            }

            if (selectedVoice == null) {
                runCatching { tts.shutdown() }
                // Posted rather than called directly, so the next engine is created outside this
                // engine's init callback.
                main.post { tryEngine(chain, index + 1, current, generation, text, assistantSettings, emit) }
                return@OnInitListener
            }
            tts.setLanguage(Locale.forLanguageTag("sv-SE"))
            tts.setVoice(selectedVoice)
            tts.setSpeechRate(LocalTtsPolicy.clampRate(assistantSettings.ttsRate))
            tts.setPitch(LocalTtsPolicy.clampPitch(assistantSettings.ttsPitch))
            val utteranceId = "sb-${UUID.randomUUID()}"
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) = Unit

                override fun onDone(id: String?) {
                    if (id != utteranceId || !pending.compareAndSet(true, false)) return
                    if (token.compareAndSet(current, current + 1)) {
                        // followUp is read from current settings at completion time, not from the
                        // snapshot taken when speak was called.
                        emit(AssistantEvent.SpeechCompleted(generation, settings().followUp))
                    }
                }

                @Deprecated("Deprecated in Java")
                @Suppress("DEPRECATION")
                override fun onError(id: String?) = fallThrough(id)

                override fun onError(id: String?, errorCode: Int) = fallThrough(id)

                private fun fallThrough(id: String?) {
                    if (id != utteranceId || !pending.compareAndSet(true, false)) return
                    if (current == token.get()) {
                        runCatching { tts.shutdown() }
                        if (active === tts) active = null
                        main.post { tryEngine(chain, index + 1, current, generation, text, assistantSettings, emit) }
                    }
                }
            })
            active = tts
            val immediateResult = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            // An ERROR result means no progress callback is expected. The pending check skips this
            // branch if an error callback has already moved on to the next engine.
            if (ttsAttemptDecision(immediateResult) == TtsAttemptDecision.TRY_NEXT &&
                pending.compareAndSet(true, false)
            ) {
                runCatching { tts.shutdown() }
                if (active === tts) active = null
                main.post { tryEngine(chain, index + 1, current, generation, text, assistantSettings, emit) }
            }
        }
        tts = if (packageName == null) TextToSpeech(app, onInit) else TextToSpeech(app, onInit, packageName)
        // Set before init finishes so that stopEngine can also shut down an engine that is still
        // initialising.
        active = tts
    }

    override fun stop() {
        token.incrementAndGet()
        // Incrementing the token first makes any in-flight callbacks of the old request ignore
        // themselves before the posted teardown runs.
        main.post { stopEngine() }
        terminalFallback?.stop()
    }

    private fun stopEngine() {
        active?.let { engine ->
            runCatching { engine.stop() }
            runCatching { engine.shutdown() }
        }
        active = null
    }

    override fun close() = stop()

    private companion object {
        const val GOOGLE_TTS_PACKAGE = "com.google.android.tts"
    }
}

/**
 * Every result other than ERROR leaves the outcome to the utterance progress listener.
 */
internal fun ttsAttemptDecision(speakResult: Int): TtsAttemptDecision =
    if (speakResult == TextToSpeech.ERROR) TtsAttemptDecision.TRY_NEXT else TtsAttemptDecision.WAIT_FOR_CALLBACK
