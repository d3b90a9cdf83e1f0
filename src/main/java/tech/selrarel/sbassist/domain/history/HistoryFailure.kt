/*
 * Eight failure categories, with UNKNOWN as one of the values.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryFailure { AUTHENTICATION, ENTITLEMENT, QUOTA, NETWORK, TIMEOUT, SERVER, DEVICE, UNKNOWN }
