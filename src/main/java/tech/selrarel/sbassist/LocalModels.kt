/*
 * A fixed catalogue maps each tier to its model's filename, exact byte size, SHA-256 digest,
 * download URL, revision and license. LocalModelManager uses the size and digest to decide
 * readiness and to verify downloads.
 */
package tech.selrarel.sbassist

internal object LocalModels {
    private val models = mapOf(
        LocalModelTier.FAST to LocalModelDescriptor(
            tier = LocalModelTier.FAST,
            filename = "kb-whisper-base-q5_0.bin",
            size = 55_295_450L,
            sha256 = "aead29b356bca8840e72a8dc2286e2d69e6702639751a1e60cb3c8eacefec546",
            url = "https://downloads.example/models/kb-whisper-base-q5_0.bin",
            revision = "1499d2d2f0c7ed545bd6f2eec85287cf8d8c8b38",
            license = "Apache-2.0",
        ),
        LocalModelTier.QUALITY to LocalModelDescriptor(
            tier = LocalModelTier.QUALITY,
            filename = "kb-whisper-small-q5_0.bin",
            size = 175_209_680L,
            sha256 = "6768836a51abc902e420c613153e6d418c90ea2774e913274d02ab23170225b7",
            url = "https://downloads.example/models/kb-whisper-small-q5_0.bin",
            revision = "3564d61a42fc210ceaa55a22a96dd64478959c78",
            license = "Apache-2.0",
        ),
    )

    /**
     * checkNotNull throws only if a tier has no entry in the map, so a new tier needs a descriptor
     * here.
     */
    fun descriptor(tier: LocalModelTier): LocalModelDescriptor =
        checkNotNull(models[tier])

    /**
     * Descriptors come back in enum declaration order: FAST, then QUALITY.
     */
    fun all(): List<LocalModelDescriptor> = LocalModelTier.entries.map(::descriptor)
}
