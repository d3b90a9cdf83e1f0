/*
 * Outcomes of checkAndInstall, one for each check decision or installer launch result.
 */
package tech.selrarel.sbassist.adapters.outbound.update

enum class SignedUpdateResult {
    CURRENT,
    INSTALLER_OPENED,
    UNKNOWN_SOURCES_SETTINGS_OPENED,
    UNSUPPORTED_MIGRATION,
    INVALID_SIGNATURE,
}
