package tech.selrarel.sbassist.adapters.outbound.persistence

internal val TTS_PACKAGE = Regex("[A-Za-z][A-Za-z0-9._]{2,159}")

/**
 * A legacy "android" mode resolves to the old engine package: ("android", "com.x.tts") gives
 * "com.x.tts", and ("android", null) gives "auto".
 */
internal fun resolveTtsMode(current: String?, legacyEngine: String?): String {
    val mode = current?.trim().orEmpty()
    val engine = legacyEngine?.trim()?.takeIf { it.matches(TTS_PACKAGE) }
    return when {
        mode == "builtin" || mode == "auto" -> mode
        mode == "android" && engine == null -> "auto"
        mode == "android" -> engine!!
        mode.matches(TTS_PACKAGE) -> mode
        engine != null -> engine
        else -> "auto"
    }
}
