package tech.selrarel.sbassist.adapters.outbound.network

/** Classified outcome of a failed Second Brain API call. */
internal enum class ApiFailure { PAIRING_REVOKED, ACCESS_DENIED, QUOTA_EXHAUSTED, TIMEOUT, NETWORK, SERVER, NOT_FOUND, PROTOCOL }
