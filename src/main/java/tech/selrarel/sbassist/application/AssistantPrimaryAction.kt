/*
 * The three primary actions the assistant screen can offer the user.
 */
package tech.selrarel.sbassist.application

internal enum class AssistantPrimaryAction {
    START_CAPTURE, RETRY, OPEN_PAIRING
}
