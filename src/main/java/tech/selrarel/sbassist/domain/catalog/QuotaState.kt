/*
 * Quota condition in a provider status record: unknown, available or exhausted.
 */
package tech.selrarel.sbassist.domain.catalog

public enum class QuotaState { UNKNOWN, AVAILABLE, EXHAUSTED }
