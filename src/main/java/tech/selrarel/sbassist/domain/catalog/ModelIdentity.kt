package tech.selrarel.sbassist.domain.catalog

/** A model that is either a validated identifier or not known. */
public sealed interface ModelIdentity {
    public data class Known(public val id: ModelId) : ModelIdentity

    public data object Unknown : ModelIdentity
}
