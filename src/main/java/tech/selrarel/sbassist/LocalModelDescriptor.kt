package tech.selrarel.sbassist

/**
 * One downloadable local speech model; size and sha256 describe the exact served file.
 */
internal data class LocalModelDescriptor(
    val tier: LocalModelTier,
    val filename: String,
    val size: Long,
    val sha256: String,
    val url: String,
    val revision: String,
    val license: String,
)
