/*
 * Downloads, verifies and installs a voice archive under the app's tts-models folder, and reports
 * whether an installed copy can be used. ensureReady streams the archive to a .part file and
 * checks it. It then extracts it into a random staging directory, hashes every extracted file,
 * writes a marker holding the archive digest and moves staging into place. state and ready later
 * rely on the cheaper marker-and-length check. A lock and a set of in-flight ids are shared by
 * every instance, so one download runs at a time and other callers see DOWNLOADING meanwhile.
 */
package tech.selrarel.sbassist.tts

import android.content.Context
import tech.selrarel.sbassist.VerifiedModelFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.UUID

class NeuralVoiceModelManager(context: Context) {
    private val root = File(context.filesDir, "tts-models")

    /**
     * The checks run in order: an in-flight download wins even over an installed copy, then a
     * missing directory, then the quick check.
     */
    fun state(descriptor: NeuralVoiceDescriptor = NeuralVoices.LISA): NeuralVoiceState {
        if (descriptor.id in downloading) return NeuralVoiceState.DOWNLOADING
        val directory = installedDirectory(descriptor)
        if (!directory.exists()) return NeuralVoiceState.MISSING
        return if (quickValidate(directory, descriptor)) NeuralVoiceState.READY else NeuralVoiceState.CORRUPT
    }

    /**
     * Paths are returned only for READY, so this gives null while any thread is downloading this
     * id.
     */
    fun ready(descriptor: NeuralVoiceDescriptor = NeuralVoices.LISA): ReadyNeuralVoice? {
        val directory = installedDirectory(descriptor)
        return if (state(descriptor) == NeuralVoiceState.READY) {
            ReadyNeuralVoice(directory, directory.resolve(MODEL_FILE), directory.resolve(TOKENS_FILE), directory.resolve(DATA_DIR))
        } else null
    }

    /**
     * The companion lock is held for the whole download, so a second caller blocks and then gets
     * the installed voice from the early ready() check.
     */
    @Throws(IOException::class)
    fun ensureReady(
        descriptor: NeuralVoiceDescriptor = NeuralVoices.LISA,
        onProgress: (Int) -> Unit = {},
    ): ReadyNeuralVoice? = synchronized(downloadLock) {
        ready(descriptor)?.let { return it }
        root.mkdirs()
        downloading += descriptor.id
        var connection: HttpURLConnection? = null
        // The random staging name keeps leftovers from mixing with this extraction, and any stale
        // .part file is wiped first.
        val temporaryArchive = root.resolve("${descriptor.archiveFilename}.part")
        val staging = root.resolve("staging-${UUID.randomUUID()}")
        temporaryArchive.delete()
        staging.deleteRecursively()
        try {
            connection = (URL(descriptor.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                // Request the archive uncompressed.
                setRequestProperty("Accept-Encoding", "identity")
                connect()
            }
            if (connection.responseCode !in 200..299) error("Rösthämtning gav HTTP ${connection.responseCode}")
            var downloaded = 0L
            connection.inputStream.use { input ->
                FileOutputStream(temporaryArchive).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        downloaded += count
                        // Example: after 6,744,150 of 67,441,497 bytes, 674,415,000 / 67,441,497
                        // gives 10; coerceIn caps the value at 100 if the server sends more than
                        // archiveSize.
                        onProgress(((downloaded * 100L) / descriptor.archiveSize).toInt().coerceIn(0, 100))
                    }
                    output.fd.sync()
                }
            }
            if (!VerifiedModelFile.matches(temporaryArchive, descriptor.archiveSize, descriptor.archiveSha256)) {
                error("Röstarkivet klarade inte checksummeverifieringen")
            }
            temporaryArchive.inputStream().use { input ->
                SafeZipExtractor.extract(input, staging, ARCHIVE_ROOT, MAX_EXTRACTED_BYTES, MAX_ENTRIES)
            }
            // Every extracted file is hashed here, and the marker written next lets later checks
            // skip that hashing.
            check(fullValidate(staging, descriptor)) { "Röstmodellens filer är ogiltiga" }
            staging.resolve(MARKER).writeText(descriptor.archiveSha256)
            val target = installedDirectory(descriptor)
            // A damaged install is removed, while a valid one is kept and this staging copy is
            // discarded by the finally block.
            if (target.exists() && !quickValidate(target, descriptor)) target.deleteRecursively()
            if (!target.exists()) {
                // Staging and target share the root folder, so the whole directory appears at
                // once; Files.move throws if the filesystem cannot move atomically.
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            onProgress(100)
            // state() reports DOWNLOADING while the id is still registered.
            downloading.remove(descriptor.id)
            // Without the removal above, ready() would return null here and this line would fail.
            return ready(descriptor) ?: error("Röstmodellen kunde inte installeras")
        } finally {
            // This runs on success and on failure; removing an absent id or deleting an
            // already-moved staging path is harmless.
            downloading.remove(descriptor.id)
            connection?.disconnect()
            temporaryArchive.delete()
            staging.deleteRecursively()
        }
    }

    /**
     * Example: LISA installs to sv-se-lisa-medium-e6aa9724feec63e9, so an archive with a new
     * digest gets its own directory.
     */
    private fun installedDirectory(descriptor: NeuralVoiceDescriptor) =
        root.resolve("${descriptor.id}-${descriptor.archiveSha256.take(16)}")

    /**
     * The marker text must equal the archive digest and five files must have exact lengths; an
     * absent file has length 0 and fails.
     */
    private fun quickValidate(directory: File, descriptor: NeuralVoiceDescriptor): Boolean =
        directory.resolve(MARKER).readTextOrNull()?.trim() == descriptor.archiveSha256 &&
            directory.resolve(MODEL_FILE).length() == MODEL_SIZE &&
            directory.resolve(TOKENS_FILE).length() == TOKENS_SIZE &&
            directory.resolve("$DATA_DIR/phondata").length() == PHONDATA_SIZE &&
            directory.resolve("$DATA_DIR/phontab").length() == PHONTAB_SIZE &&
            directory.resolve("$DATA_DIR/phonindex").length() == PHONINDEX_SIZE

    /**
     * Only the model digest comes from the descriptor; the other four are checked against the
     * fixed values below for any descriptor.
     */
    private fun fullValidate(directory: File, descriptor: NeuralVoiceDescriptor): Boolean =
        VerifiedModelFile.matches(directory.resolve(MODEL_FILE), MODEL_SIZE, descriptor.modelSha256) &&
            VerifiedModelFile.matches(directory.resolve(TOKENS_FILE), TOKENS_SIZE, TOKENS_SHA256) &&
            VerifiedModelFile.matches(directory.resolve("$DATA_DIR/phondata"), PHONDATA_SIZE, PHONDATA_SHA256) &&
            VerifiedModelFile.matches(directory.resolve("$DATA_DIR/phontab"), PHONTAB_SIZE, PHONTAB_SHA256) &&
            VerifiedModelFile.matches(directory.resolve("$DATA_DIR/phonindex"), PHONINDEX_SIZE, PHONINDEX_SHA256)

    private fun File.readTextOrNull(): String? = runCatching { readText() }.getOrNull()

    private companion object {
        val downloadLock = Object()
        // A synchronized set, because state() reads it without taking downloadLock.
        val downloading: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
        const val ARCHIVE_ROOT = "vits-piper-sv_SE-lisa-medium"
        const val MODEL_FILE = "sv_SE-lisa-medium.onnx"
        const val TOKENS_FILE = "tokens.txt"
        const val DATA_DIR = "espeak-ng-data"
        const val MARKER = ".verified-sha256"
        const val MODEL_SIZE = 63_511_195L
        const val TOKENS_SIZE = 940L
        const val PHONDATA_SIZE = 550_424L
        const val PHONTAB_SIZE = 55_796L
        const val PHONINDEX_SIZE = 39_074L
        const val TOKENS_SHA256 = "ef3a7e4a8d1af0c9d4dc45aaae1a6242ebe24a7ed6f3d025a49eb29682784c6d"
        const val PHONDATA_SHA256 = "4e0288957874029a8c3c9f41a8f517ad4bf18127046decbdd4b9d1d6807ce3a3"
        const val PHONTAB_SHA256 = "886f3fa402cb0ba73d483aa8ad000af47a6b7cc06293c75a97913fba68a530f6"
        const val PHONINDEX_SHA256 = "3ca7b8fa3b42624e4b0f152707e7a39245fce569aa99ea47c055d9e622fcf0c4"
        const val MAX_ENTRIES = 1_000
        const val MAX_EXTRACTED_BYTES = 90L * 1024L * 1024L
    }
}
