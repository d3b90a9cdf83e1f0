/*
 * Contract for turning one text into NeuralPcm at a given speed, possibly null, while polling
 * keepGoing, with cancel() and close() to stop it.
 */
package tech.selrarel.sbassist.tts

import java.io.Closeable
import java.io.IOException

import org.json.JSONException

import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException

internal interface NeuralSentenceSynthesizer : Closeable {
    @Throws(IOException::class, JSONException::class, SecondBrainApiException::class)
    fun synthesize(text: String, speed: Float, keepGoing: () -> Boolean): NeuralPcm?
    fun cancel()
}
