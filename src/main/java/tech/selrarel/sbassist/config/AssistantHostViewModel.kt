package tech.selrarel.sbassist.config

import android.os.Build

import tech.selrarel.sbassist.LocalModelTier
import tech.selrarel.sbassist.SttEngine
import tech.selrarel.sbassist.adapters.outbound.network.ApiFailure
import tech.selrarel.sbassist.adapters.outbound.network.SecondBrainApiException
import tech.selrarel.sbassist.adapters.outbound.persistence.AssistantSettings
import tech.selrarel.sbassist.domain.catalog.ModelIdentity
import tech.selrarel.sbassist.domain.catalog.ProviderId
import tech.selrarel.sbassist.presentation.history.HistoryErrorUi
import tech.selrarel.sbassist.presentation.settings.LisaVoiceUi
import tech.selrarel.sbassist.presentation.settings.SettingsUiState
import tech.selrarel.sbassist.presentation.tools.ToolsErrorUi
import tech.selrarel.sbassist.tts.NeuralVoiceState

/**
 * Runs of whitespace collapse to single spaces and the result is capped at 64 chars. For example,
 * "Google" plus "Pixel  8" gives "Google Pixel 8". Blank manufacturer and model fall back to the
 * fixed name.
 */
internal fun androidDeviceName(): String =
    "${Build.MANUFACTURER} ${Build.MODEL}"
        .trim().replace(Regex("\\s+"), " ").take(64).ifBlank { "Android-telefon" }

fun SettingsUiState.afterSuccessfulSave(): SettingsUiState =
    copy(isSaving = false, saveFailure = null)

/**
 * Revoked pairing and denied access both show as authentication errors. Every remaining failure
 * other than network or timeout shows as a server error.
 */
internal fun SecondBrainApiException.toHistoryError(): HistoryErrorUi = when (failure) {
    ApiFailure.PAIRING_REVOKED, ApiFailure.ACCESS_DENIED ->
        HistoryErrorUi.AUTHENTICATION
    ApiFailure.NETWORK, ApiFailure.TIMEOUT -> HistoryErrorUi.OFFLINE
    ApiFailure.SERVER, ApiFailure.NOT_FOUND, ApiFailure.PROTOCOL,
    ApiFailure.QUOTA_EXHAUSTED -> HistoryErrorUi.SERVER
}

internal fun SecondBrainApiException.toToolsError(): ToolsErrorUi = when (failure) {
    ApiFailure.PAIRING_REVOKED, ApiFailure.ACCESS_DENIED ->
        ToolsErrorUi.AUTHENTICATION
    ApiFailure.NETWORK, ApiFailure.TIMEOUT -> ToolsErrorUi.OFFLINE
    ApiFailure.SERVER, ApiFailure.NOT_FOUND, ApiFailure.PROTOCOL,
    ApiFailure.QUOTA_EXHAUSTED -> ToolsErrorUi.SERVER
}

/**
 * Matching ignores case, and unrecognised names map to UNKNOWN instead of failing.
 */
internal fun providerId(value: String): ProviderId = when (value.lowercase()) {
    "claude" -> ProviderId.CLAUDE
    "codex" -> ProviderId.CODEX
    "copilot" -> ProviderId.COPILOT
    "opencode" -> ProviderId.OPENCODE
    else -> ProviderId.UNKNOWN
}

internal fun providerWire(value: ProviderId): String = when (value) {
    ProviderId.CLAUDE -> "claude"
    ProviderId.CODEX -> "codex"
    ProviderId.COPILOT -> "copilot"
    ProviderId.OPENCODE -> "opencode"
    // UNKNOWN is sent as "codex", so providerId of this value yields CODEX, not UNKNOWN.
    ProviderId.UNKNOWN -> "codex"
}

internal fun providerLabel(value: ProviderId): String = when (value) {
    ProviderId.CLAUDE -> "Claude"
    ProviderId.CODEX -> "Codex"
    ProviderId.COPILOT -> "Copilot"
    ProviderId.OPENCODE -> "OpenCode"
    ProviderId.UNKNOWN -> "Okänd leverantör"
}

/**
 * "xhigh" and "max" share one label. Unknown efforts show the raw value in its original case.
 */
internal fun effortLabel(value: String): String = when (value.lowercase()) {
    "low" -> "Låg"
    "medium" -> "Medel"
    "xhigh", "max" -> "Max"
    "high" -> "Hög"
    else -> value
}

internal fun sttLabel(settings: AssistantSettings): String =
    if (settings.voice.sttEngine == SttEngine.SERVER) "Second Brain Whisper"
    else if (settings.voice.modelTier == LocalModelTier.QUALITY)
        "Lokal KBLab Small · noggrann"
    else "Lokal KBLab Base · snabb"

/**
 * Any mode besides these three keys is labelled through the system TTS catalog.
 */
internal fun ttsLabel(settings: AssistantSettings): String = when (settings.ttsMode) {
    "server" -> "Second Brain · svensk neural serverröst"
    "builtin" -> "Lisa neural · Android lokal reserv"
    "auto" -> "Auto · Samsung/system först"
    else -> AndroidTtsCatalogLabel.label(settings.ttsMode)
}

internal fun NeuralVoiceState.toLisaUi(): LisaVoiceUi = when (this) {
    NeuralVoiceState.READY -> LisaVoiceUi.READY
    NeuralVoiceState.MISSING -> LisaVoiceUi.MISSING
    NeuralVoiceState.CORRUPT -> LisaVoiceUi.CORRUPT
    NeuralVoiceState.DOWNLOADING -> LisaVoiceUi.DOWNLOADING
}

/**
 * Null for any identity that is not Known.
 */
private val ModelIdentity.displayId
    get() = (this as? ModelIdentity.Known)?.id
