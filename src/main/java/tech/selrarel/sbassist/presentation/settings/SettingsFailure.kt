/*
 * Names the failure kinds a settings state can carry in its failure field.
 */
package tech.selrarel.sbassist.presentation.settings

internal enum class SettingsFailure {
    SAVE_FAILED,
    INVALID_SERVER,
    MODELS_UNAVAILABLE,
}
