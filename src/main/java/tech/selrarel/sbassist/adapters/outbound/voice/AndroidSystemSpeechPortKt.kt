package tech.selrarel.sbassist.adapters.outbound.voice

import android.speech.tts.TextToSpeech

/**
 * Only ERROR moves on; any other result waits for the utterance callbacks.
 */
internal fun ttsAttemptDecision(speakResult: Int): TtsAttemptDecision =
    if (speakResult == TextToSpeech.ERROR) TtsAttemptDecision.TRY_NEXT else TtsAttemptDecision.WAIT_FOR_CALLBACK
