/*
 * Describes one downloadable voice archive: where it is fetched from, its expected size and
 * SHA-256, and the model file's digest.
 */
package tech.selrarel.sbassist.tts

data class NeuralVoiceDescriptor(
    val id: String,
    val label: String,
    val archiveFilename: String,
    val archiveSize: Long,
    val archiveSha256: String,
    val url: String,
    val sourceArchiveSha256: String,
    val sourceArchiveSize: Long,
    val modelSha256: String,
    val license: String,
)
