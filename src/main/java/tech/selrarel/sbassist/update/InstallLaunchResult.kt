/*
 * Outcome of launching installation: the installer opened, or the unknown-sources settings screen
 * opened instead.
 */
package tech.selrarel.sbassist.update

enum class InstallLaunchResult {
    INSTALLER_OPENED,
    UNKNOWN_SOURCES_SETTINGS_OPENED
}
