/*
 * Names the screens the host can show: main app, settings or pairing.
 */
package tech.selrarel.sbassist.presentation

enum class AssistantSurface {
    APP,
    SETTINGS,
    PAIRING,
}
