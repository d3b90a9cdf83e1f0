/*
 * Checks and downloads the on-device model for a tier under the app's files/models directory.
 * state judges a file in this order: it must exist, its byte length must match exactly, and its
 * digest must match a sibling .sha256 cache or a full verification that then writes that cache.
 * ensureReady downloads into a .part file, verifies and installs it through VerifiedModelFile, and
 * writes the digest cache so later state calls skip rehashing.
 */
package tech.selrarel.sbassist

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class LocalModelManager(context: Context) {
    private val modelDir = File(context.filesDir, "models")

    fun state(tier: LocalModelTier = LocalModelTier.FAST): LocalModelState {
        val descriptor = LocalModels.descriptor(tier)
        val file = File(modelDir, descriptor.filename)
        val hashFile = File(modelDir, "${descriptor.filename}.sha256")
        if (!file.exists()) return LocalModelState.MISSING
        // A wrong length, such as a truncated file, is reported as CORRUPT at once without
        // hashing.
        if (file.length() != descriptor.size) return LocalModelState.CORRUPT
        return if (readTextOrNull(hashFile)?.trim() == descriptor.sha256) {
            LocalModelState.READY
        } else if (VerifiedModelFile.matches(file, descriptor.size, descriptor.sha256)) {
            // Without a cached hash the full file is verified once and the result is cached.
            modelDir.mkdirs()
            hashFile.writeText(descriptor.sha256)
            LocalModelState.READY
        } else {
            LocalModelState.CORRUPT
        }
    }

    fun readyFile(tier: LocalModelTier = LocalModelTier.FAST): File? =
        File(modelDir, LocalModels.descriptor(tier).filename).takeIf { state(tier) == LocalModelState.READY }

    fun ensureReady(tier: LocalModelTier = LocalModelTier.FAST, onProgress: (Int) -> Unit = {}): File =
        synchronized(downloadLock) {
            // A caller that waited on the lock while another call finished the download returns
            // the installed file here instead of downloading again.
            readyFile(tier)?.let { return@synchronized it }
            val descriptor = LocalModels.descriptor(tier)
            modelDir.mkdirs()
            val target = File(modelDir, descriptor.filename)
            val targetHash = File(modelDir, "${descriptor.filename}.sha256")
            // Any leftover .part file is deleted before writing, and the finally block deletes it
            // again.
            val temp = File(modelDir, "${descriptor.filename}.part").apply { delete() }
            val connection = (URL(descriptor.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                // Identity encoding keeps the received bytes equal to the file bytes, which the
                // progress math and size check count against.
                setRequestProperty("Accept-Encoding", "identity")
            }
            try {
                connection.connect()
                // Any non-2xx status throws IllegalStateException, and the finally block still
                // disconnects and removes the temp file.
                if (connection.responseCode !in 200..299) error("Modellhämtning gav HTTP ${connection.responseCode}")
                connection.inputStream.use { input ->
                    FileOutputStream(temp).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read: Int
                        var total = 0L
                        while (input.read(buffer).also { read = it } >= 0) {
                            output.write(buffer, 0, read)
                            total += read
                            // For example, 27_647_725 of 55_295_450 bytes gives 50, and coerceIn
                            // caps the value at 100 if more bytes arrive than expected.
                            onProgress(((total * 100) / descriptor.size).toInt().coerceIn(0, 100))
                        }
                        output.fd.sync()
                    }
                }
                if (!VerifiedModelFile.install(temp, target, descriptor.size, descriptor.sha256)) {
                    error("Den lokala språkmodellen klarade inte checksummeverifieringen")
                }
                // The cache is written only after a successful install, so state can report READY
                // without rehashing.
                targetHash.writeText(descriptor.sha256)
                onProgress(100)
                target
            } finally {
                connection.disconnect()
                temp.delete()
            }
        }

    /**
     * Any read failure, including a missing file, yields null, which makes state fall back to full
     * verification.
     */
    private fun readTextOrNull(file: File): String? = runCatching { file.readText() }.getOrNull()

    companion object {
        // The lock lives in the companion, so downloads are serialized across every
        // LocalModelManager instance.
        private val downloadLock = Any()
        // Metadata of the default FAST tier; the methods above take the tier as a parameter.
        val MODEL_FILENAME: String = LocalModels.descriptor(LocalModelTier.FAST).filename
        val MODEL_SIZE: Long = LocalModels.descriptor(LocalModelTier.FAST).size
        val MODEL_SHA256: String = LocalModels.descriptor(LocalModelTier.FAST).sha256
        val MODEL_URL: String = LocalModels.descriptor(LocalModelTier.FAST).url
    }
}
