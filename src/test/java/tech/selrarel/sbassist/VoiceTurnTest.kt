/*
 * Runs whole voice turns through MainActivity, with the microphone, speaker and system
 * TextToSpeech replaced by Robolectric shadows that the test drives. setUp pairs the server,
 * queues two transcripts and grants the microphone. It then gives each AudioRecord the app opens
 * the next WAV from the list, followed by silence. samplesRead gets one entry per recorder,
 * counting the samples that recorder has handed out. FloatAudioTrack and the audio data listener
 * count samples played, while speak starts each new system TTS engine and collects what it said;
 * tests wait on screen text, recorder count and these counters.
 */
package tech.selrarel.sbassist

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech
import tech.selrarel.sbassist.adapters.inbound.AssistantIntents
import tech.selrarel.sbassist.adapters.outbound.persistence.AndroidSettingsRepository
import tech.selrarel.sbassist.stt.CalibrationRuntime
import tech.selrarel.sbassist.tts.NeuralVoiceModelManager
import tech.selrarel.sbassist.tts.NeuralVoiceState
import tech.selrarel.sbassist.tts.NeuralVoices
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import java.util.Locale

/**
 * J3/J6 through MainActivity: the microphone hears espeak-ng WAVs, the stand-in server transcribes, the read-back and
 * the answer are spoken by the engine the settings choose.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceTurnTest.FloatAudioTrack::class])
class VoiceTurnTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val dictation = "Påminn mig om mjölk imorgon"
    /**
     * Two WAVs are queued: the first recorder hears the dictation and the second hears the "ja"
     * answer.
     */
    private val wavs = mutableListOf(wav("dictation.wav"), wav("ja.wav"))
    /**
     * This is the dictation without its trailing 16,000 samples, the WAV's final second of
     * silence, so only the words remain.
     */
    private val words = wavs[0].copyOf(wavs[0].size - 16_000)
    /**
     * Holds one entry per AudioRecord, in the order they open, and each entry is that recorder's
     * running sample count; the list's size is how many times the microphone has opened.
     */
    private val samplesRead = mutableListOf<Int>()
    /**
     * Holds the engines whose onInit has been fired; an engine not in this set is still starting
     * up.
     */
    private val initialised = mutableSetOf<TextToSpeech>()
    private val spoken = mutableListOf<String>()
    /**
     * Counts float samples played through AudioTrack, at four bytes per sample.
     */
    private var played = 0
    /**
     * Holds the harness a test opened, so tearDown can close it.
     */
    private var opened: AppHarness? = null
    /** The first microphone hears the dictation's words over and over, in real time, until the capture is stopped. */
    private var endless = false

    /** The speaker: Robolectric's AudioTrack takes bytes only, so float PCM is handed to it as bytes. */
    @Implements(AudioTrack::class)
    class FloatAudioTrack : ShadowAudioTrack() {
        @Implementation
        protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
            // Packs size floats into size*4 little-endian bytes and writes them through the byte
            // path. Dividing the byte count written by 4 gives floats written: 256 floats are 1024
            // bytes, and a full write returns 256.
            val bytes = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asFloatBuffer().put(data, offset, size)
            return native_write_byte(bytes.array(), 0, size * 4, format, blocking) / 4
        }
    }

    @Before
    fun setUp() {
        AppHarness.freshProcess()
        ServerHarness.pair()
        // The server answers the first transcription with the dictation and the next one with
        // "ja".
        ServerHarness.server.setTranscripts(dictation, "ja")
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives the system TTS a Swedish voice, which the first test expects the read-back to use.
        ShadowTextToSpeech.addVoice(Voice("sv-se-x-test", Locale("sv", "SE"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // Each float sample is 4 bytes, so bytes.size / 4 adds the number of samples.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.size / 4 }
        // Each AudioRecord the app opens hears the next WAV, then a silent microphone.
        val sources = IdentityHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) {
                /**
                 * Once both WAVs are taken, later recorders get an empty array and hear only
                 * zeros.
                 */
                val pcm = wavs.removeFirstOrNull() ?: ShortArray(0)
                /**
                 * index is fixed when the source is created, so each source updates only its own
                 * count.
                 */
                val index = samplesRead.size
                samplesRead += 0
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                        val from = samplesRead[index]
                        // Sleeps size / 16 milliseconds, the real time of size samples at 16 per
                        // millisecond: a 512-sample read waits 32 ms.
                        if (endless && index == 0) Thread.sleep(size / 16L)
                        for (i in 0 until size) buffer[offset + i] = when {
                            // In endless mode the first recorder loops through words with a
                            // modulo, so it never reaches silence.
                            endless && index == 0 -> words[(from + i) % words.size]
                            from + i < pcm.size -> pcm[from + i]
                            else -> 0
                        }
                        // Every read fills the whole request and reports the full size, padding
                        // with zeros past the end of the WAV.
                        samplesRead[index] = from + size
                        return size
                    }
                }
            }
        }
    }

    @After
    fun tearDown() {
        opened?.close()
        // Clears the shadows' static state, so the next test starts without this test's audio
        // sources or listeners.
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.resetTest()
    }

    @Test
    fun micTurnIsReadBackSentOnJaAndTheAnswerIsSpokenThenTheMicReopens() {
        // A local model of the wrong size: CORRUPT, so recognition takes the server route.
        File(context.filesDir, "models").mkdirs()
        File(context.filesDir, "models/${LocalModelManager.MODEL_FILENAME}").writeText("partial")
        val speechSamples = wavs[0].size
        val app = voiceTurn()
        assertEquals(Locale("sv", "SE"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).currentVoice.locale)
        // The capture ended in the WAV's trailing second of silence, once the endpoint's 500 ms had passed.
        assertTrue(samplesRead.toString(), samplesRead[0] in speechSamples - 16_000 until speechSamples)
        assertEquals(LocalModelState.CORRUPT, LocalVoiceRuntime.modelState(context))
        // The answer went to system TTS, so AudioTrack played nothing.
        assertEquals(0, played)
        // Follow-up is on: once the answer is spoken the microphone opens again.
        app.await { samplesRead.size == 3 }
    }

    @Test
    fun serverVoicePlaysTheAnswerFromApiSpeech() {
        // The mode is stored before the harness opens, so the turn starts with the server voice.
        saveTtsMode("server")
        // The test does not wait for system TTS to speak the answer, because in this mode the
        // answer plays through AudioTrack.
        val app = voiceTurn(answerBySystem = false)
        app.await { samplesRead.size == 3 }
        // /api/speech answers 70 ms of tone per character; played at 44.1 kHz that is over a second here.
        assertTrue("$played", played > 44_100)
        speak()
        // After playback, system TTS has given the read-back but never spoken the "Du frågade"
        // answer.
        assertFalse(spoken.toString(), spoken.any { it.startsWith("Du frågade") })
    }

    @Test
    fun lisaVoiceThatIsMissingOrCorruptLeavesTheAnswerToSystemTts() {
        saveTtsMode("builtin")
        val lisa = NeuralVoiceModelManager(context)
        // Making Lisa ready fails here and leaves her MISSING; an install directory holding only
        // an empty espeak-ng-data folder then counts as CORRUPT.
        assertTrue(runCatching { lisa.ensureReady() }.isFailure)
        assertEquals(NeuralVoiceState.MISSING, lisa.state())
        // The directory name is the voice id followed by the first 16 characters of the archive
        // hash.
        val install = File(context.filesDir, "tts-models/${NeuralVoices.LISA.id}-${NeuralVoices.LISA.archiveSha256.take(16)}")
        File(install, "espeak-ng-data").mkdirs()
        assertEquals(NeuralVoiceState.CORRUPT, lisa.state())
        voiceTurn()
        // With a corrupt Lisa, nothing plays through AudioTrack; voiceTurn has already waited for
        // system TTS to speak the answer.
        assertEquals(0, played)
    }

    @Test
    fun bargeInStopsTheSpokenAnswerAndListensAgain() {
        val app = voiceTurn(answerBySystem = false)
        // The answer's engine is left starting up, so the answer is still being spoken.
        app.await { app.hasText("Prata nu") && ShadowTextToSpeech.getLastTextToSpeechInstance() !in initialised }
        val answerEngine = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        app.click("Prata nu")
        // Pressing "Prata nu" shuts that engine down and opens a third recorder.
        app.await { shadowOf(answerEngine).isShutdown && samplesRead.size == 3 }
    }

    @Test
    fun stopButtonEndsAnUnfinishedCaptureAndItIsTranscribed() {
        // The first WAV is emptied, and with endless set, the first recorder feeds the looped
        // words instead.
        wavs[0] = ShortArray(0)
        endless = true
        val app = open()
        app.click("Börja lyssna")
        // More than 16,000 samples means over a second of words has been heard before Stop is
        // pressed.
        app.await { samplesRead.getOrElse(0) { 0 } > 16_000 }
        app.click("Stoppa")
        // The stopped capture is still transcribed, and the read-back carries the dictation.
        app.await { speak(); spoken.any { it == "Du sa: $dictation. Vill du skicka?" } }
    }

    /** Silero (the stand-in) and the energy detector the code falls back to both hear the WAV's words and not its silence. */
    @Test
    fun speechDetectorsTellTheWavsWordsFromSilence() {
        // Splits the audio into 512-sample frames and drops the last short chunk. The final 20
        // frames span 10,240 samples, which lies inside the trailing 16,000 of silence, while more
        // than 15 of the first 30 frames must count as speech.
        val frames = wavs[0].toList().chunked(512).filter { it.size == 512 }.map { it.toShortArray() }
        for (detector in listOf(createSpeechDetector(context), EnergySpeechDetector())) {
            val heard = frames.map { detector.isSpeech(it) }
            assertTrue(heard.take(30).count { it } > 15)
            assertTrue(heard.takeLast(20).none { it })
            detector.close()
        }
    }

    @Test
    fun startListeningIntentOpensTheMicAndSilenceEndsAsNoSpeech() {
        // With no WAVs, the single recorder hears only zeros, and the turn ends with "Hörde
        // inget".
        wavs.clear()
        val app = open(AssistantIntents.startListening(context))
        app.await { app.hasText("Hörde inget") }
        assertEquals(1, samplesRead.size)
    }

    @Test
    fun assistantStartedWhileACutOffTurnIsKeptSendsTheNewTurn() {
        val app = open()
        // With cutStreams(1) set, sending the shared note ends with "Försök igen" shown, and a
        // later start-listening intent still runs a full voice turn whose answer is spoken.
        ServerHarness.server.cutStreams(1)
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Anteckningar"))
        app.await { app.hasText("Kontrollera innan du skickar") }
        app.click("Skicka")
        app.await { app.hasText("Försök igen") }
        app.controller.newIntent(AssistantIntents.startListening(context))
        app.await { speak(); app.hasText("Du frågade: \"$dictation\"") }
    }

    @Test
    fun micPermissionIsAskedForAndARefusalFailsTheTurn() {
        // With the microphone permission denied, the click asks for it; answering DENIED ends the
        // turn in a failure, and no recorder is ever opened.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val app = open()
        app.click("Börja lyssna")
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.await { app.hasText("Telefonen kunde inte slutföra åtgärden") }
        assertEquals(0, samplesRead.size)
    }

    /** J18: no local model can be had (its host does not resolve), so preparing fails and calibration keeps its defaults. */
    @Test
    fun localModelDownloadFailsLeavingTheModelMissingAndDefaultCalibration() {
        var ready: Boolean? = null
        // The callback sets ready, and the loop polls every 20 ms for up to 30 seconds before the
        // test expects false.
        LocalVoiceRuntime.prepareAsync(context) { ready = it }
        val end = System.currentTimeMillis() + 30_000
        while (ready == null && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(false, ready)
        assertEquals(LocalModelState.MISSING, LocalVoiceRuntime.modelState(context))
        // The failed download leaves no .part file behind.
        assertFalse(File(context.filesDir, "models/${LocalModelManager.MODEL_FILENAME}.part").exists())
        val calibration = CalibrationRuntime(context)
        // Without a model, ensureCalibrated returns the same profile as profileOrDefault.
        assertEquals(calibration.profileOrDefault(0L), calibration.ensureCalibrated(0L))
    }

    /**
     * Records the harness so that tearDown closes it even when a test fails.
     */
    private fun open(intent: Intent? = null) = AppHarness(intent).also { opened = it }

    private fun saveTtsMode(mode: String) {
        val settings = AndroidSettingsRepository(context)
        settings.save(settings.load().copy(ttsMode = mode))
    }

    /** Mic button → capture → transcript → read-back → "ja" → sent → answer on screen (and spoken by system TTS). */
    private fun voiceTurn(answerBySystem: Boolean = true): AppHarness {
        val app = open()
        app.click("Börja lyssna")
        // Each wait runs speak, so engines created in the meantime get their onInit and their text
        // is collected.
        app.await { speak(); spoken.any { it == "Du sa: $dictation. Vill du skicka?" } }
        // At least two recorders means the "ja" capture opened after the read-back.
        app.await { app.hasText("Du frågade") && samplesRead.size >= 2 }
        if (answerBySystem) app.await { speak(); spoken.any { it.startsWith("Du frågade: \"$dictation\"") } }
        return app
    }

    /** Starts every new system TTS engine (Robolectric leaves onInit to the test) and collects what they spoke. */
    private fun speak() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // Each call starts only the newest instance, and only once. spoken is then rebuilt from
        // all started engines, so it holds everything they have said so far.
        if (initialised.add(tts)) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        spoken.clear()
        initialised.forEach { spoken += shadowOf(it).spokenTextList }
    }

    private fun wav(name: String): ShortArray {
        val bytes = javaClass.getResourceAsStream("/voice/$name")!!.readBytes()
        // Skips a 44-byte header and reads the rest as 16-bit little-endian samples; an odd
        // trailing byte is not read.
        val data = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(data.remaining()).also { data.get(it) }
    }
}
