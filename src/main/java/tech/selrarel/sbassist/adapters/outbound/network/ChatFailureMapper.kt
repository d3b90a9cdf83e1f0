/*
 * Turns any Throwable from a chat call into a ChatFailure with a category, a fixed code string and
 * a recoverable flag. It accepts two error families, SecondBrainApiException with its ApiFailure
 * and SbClient errors, and maps both onto the same codes, so callers see one vocabulary whichever
 * client raised the error. Only the error's type and kind are read, and no message or cause goes
 * into the result.
 */
package tech.selrarel.sbassist.adapters.outbound.network

import tech.selrarel.sbassist.SbClient
import tech.selrarel.sbassist.domain.assistant.FailureCategory

/** Maps failures without exposing upstream body, tokens, or provider details. */
object ChatFailureMapper {
    fun map(error: Throwable): ChatFailure = when {
        // Access denial is the only non-recoverable outcome; every other branch, the fallback
        // included, returns recoverable = true.
        error is SecondBrainApiException -> when (error.failure) {
            ApiFailure.PAIRING_REVOKED -> ChatFailure(FailureCategory.PAIRING_REVOKED, "pairing_revoked", true)
            ApiFailure.ACCESS_DENIED -> ChatFailure(FailureCategory.ENTITLEMENT, "provider_entitlement", false)
            ApiFailure.QUOTA_EXHAUSTED -> ChatFailure(FailureCategory.QUOTA, "provider_quota", true)
            ApiFailure.TIMEOUT -> ChatFailure(FailureCategory.TIMEOUT, "request_timeout", true)
            ApiFailure.NETWORK -> ChatFailure(FailureCategory.NETWORK, "network_lost", true)
            // NOT_FOUND has no category of its own and is reported as a server error.
            ApiFailure.SERVER, ApiFailure.NOT_FOUND -> ChatFailure(FailureCategory.SERVER, "server_error", true)
            ApiFailure.PROTOCOL -> ChatFailure(FailureCategory.UNKNOWN, "invalid_response", true)
        }
        // A revoked pairing from SbClient yields the same code as a 401 through SecondBrainApi, so
        // both paths look the same to callers.
        error is SbClient.PairingRevoked -> ChatFailure(FailureCategory.PAIRING_REVOKED, "pairing_revoked", true)
        error is SbClient.SbError -> when (error.kind) {
            SbClient.ErrorKind.ENTITLEMENT -> ChatFailure(FailureCategory.ENTITLEMENT, "provider_entitlement", false)
            SbClient.ErrorKind.QUOTA -> ChatFailure(FailureCategory.QUOTA, "provider_quota", true)
            SbClient.ErrorKind.TIMEOUT -> ChatFailure(FailureCategory.TIMEOUT, "request_timeout", true)
            SbClient.ErrorKind.NETWORK -> ChatFailure(FailureCategory.NETWORK, "network_lost", true)
            SbClient.ErrorKind.SERVER -> ChatFailure(FailureCategory.SERVER, "server_error", true)
        }
        else -> ChatFailure(FailureCategory.UNKNOWN, "chat_failed", true)
    }
}
