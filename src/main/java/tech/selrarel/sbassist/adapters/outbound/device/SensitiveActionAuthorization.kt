/*
 * Outcome of the confirm-then-unlock check for calls and SMS.
 */
package tech.selrarel.sbassist.adapters.outbound.device

internal enum class SensitiveActionAuthorization { AUTHORIZED, DENIED, LOCKED }
