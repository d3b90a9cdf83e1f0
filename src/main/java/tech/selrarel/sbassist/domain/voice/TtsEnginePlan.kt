/*
 * Engine to try first and ordered fallbacks; a null entry means platform default.
 */
package tech.selrarel.sbassist.domain.voice

data class TtsEnginePlan(
    val preferred: List<String?>,
    val remaining: List<String?>,
)
