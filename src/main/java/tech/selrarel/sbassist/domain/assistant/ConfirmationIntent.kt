/*
 * Sorts a spoken reply into SEND, RETRY, STOP or UNKNOWN. It normalizes the text, then checks
 * Swedish and English phrase lists as whole words in a fixed order: stop, then rejection, then
 * confirmation. The first list that matches decides the result, so a stop phrase anywhere
 * outweighs a "ja". isSessionStopCommand is stricter and needs the whole normalized reply to equal
 * a stop phrase.
 */
package tech.selrarel.sbassist.domain.assistant

import java.text.Normalizer
import java.util.Locale

enum class ConfirmationIntent { SEND, RETRY, STOP, UNKNOWN }

fun classifyConfirmationIntent(raw: String): ConfirmationIntent {
  val normalized = normalizeVoiceCommand(raw)
  // Input made only of punctuation or spaces normalizes to an empty string and lands here.
  if (normalized.isEmpty()) {
    return ConfirmationIntent.UNKNOWN
  }
  val sessionStopPhrases =
    listOf(
      "stopp",
      "stop",
      "hejdå",
      "hej då",
      "avsluta",
      "avbryt",
      "det räcker",
      "det räcker så",
      "räcker så",
      "sluta",
      "sluta lyssna",
      "avsluta sessionen",
      "avsluta nu",
      "nu räcker det",
      "det var allt",
      "inget mer",
      "jag är klar",
      "vi är klara",
      "tack det räcker",
      "tack det räcker så",
    )
  // Checking stop phrases first means "ja avbryt" returns STOP, because its normalized form ends
  // with " avbryt".
  if (sessionStopPhrases.any { phrase -> containsPhrase(normalized, phrase) }) {
    return ConfirmationIntent.STOP
  }
  val rejectionPhrases =
    listOf(
      "nej",
      "nä",
      "näe",
      "ne",
      "nej tack",
      "no",
      "nope",
      "ta om",
      "försök igen",
      "börja om",
      "gör om",
      "det blev fel",
      "inte skicka",
      "skicka inte",
    )
  // Rejections must be checked before confirmations because "skicka inte" also contains the whole
  // word "skicka" and would otherwise count as SEND.
  if (rejectionPhrases.any { phrase -> containsPhrase(normalized, phrase) }) {
    return ConfirmationIntent.RETRY
  }
  val confirmationPhrases =
    listOf(
      "ja",
      "jo",
      "japp",
      "jajamän",
      "yes",
      "yep",
      "absolut",
      "gärna",
      "okej",
      "ok",
      "kör",
      "kör på",
      "skicka",
      "skicka det",
      "skicka iväg",
      "det stämmer",
      "det blir bra",
      "korrekt",
    )
  if (confirmationPhrases.any { phrase -> containsPhrase(normalized, phrase) }) {
    return ConfirmationIntent.SEND
  }
  return ConfirmationIntent.UNKNOWN
}

// Matches the phrase only as whole words within the normalized text.
private fun containsPhrase(
  value: String,
  phrase: String,
): Boolean =
  value == phrase ||
    value.startsWith("$phrase ") ||
    value.endsWith(" $phrase") ||
    value.contains(" $phrase ")

/**
 * Matches only when the entire normalized text is a stop phrase, so "stopp nu" is false here
 * although classifyConfirmationIntent returns STOP for it.
 */
fun isSessionStopCommand(raw: String): Boolean =
  setOf(
    "stopp",
    "stop",
    "hejdå",
    "hej då",
    "avsluta",
    "avbryt",
    "det räcker",
    "det räcker så",
    "räcker så",
    "sluta",
    "sluta lyssna",
    "avsluta sessionen",
    "avsluta nu",
    "nu räcker det",
    "det var allt",
    "inget mer",
    "jag är klar",
    "vi är klara",
    "tack det räcker",
    "tack det räcker så",
  ).contains(normalizeVoiceCommand(raw))

// Lowercases, turns every run of non-letter/non-digit characters into a single space and trims.
private fun normalizeVoiceCommand(raw: String): String =
  Normalizer.normalize(raw, Normalizer.Form.NFC)
    .lowercase(Locale.forLanguageTag("sv-SE"))
    .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
    .trim()
    .replace(Regex("\\s+"), " ")
