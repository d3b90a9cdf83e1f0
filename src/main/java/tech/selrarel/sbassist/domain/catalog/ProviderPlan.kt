/*
 * Plan tier in a provider status record, whose plan field may also be null.
 */
package tech.selrarel.sbassist.domain.catalog

public enum class ProviderPlan {
    FREE,
    GO,
    PLUS,
    PRO,
    PRO_LITE,
    MAX,
    INDIVIDUAL,
    TEAM,
    BUSINESS,
    ENTERPRISE,
    EDUCATION,
    API,
    UNKNOWN,
}
