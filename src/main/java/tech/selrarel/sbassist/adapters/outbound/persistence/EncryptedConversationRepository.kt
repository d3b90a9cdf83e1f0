/*
 * Keeps one conversation, made of an id and a JSON transcript, in an encrypted file in app-private
 * storage, and caches it in memory. readState loads and decrypts the file on first use, and falls
 * back to a new random id and an empty transcript if that fails. save and reset then update that
 * cache; save writes a fresh encrypted envelope through AtomicFile. The public reads and writes
 * are synchronized on the instance, so the cache and the file change together.
 */
package tech.selrarel.sbassist.adapters.outbound.persistence

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import org.json.JSONObject
import tech.selrarel.sbassist.Transcript
import tech.selrarel.sbassist.adapters.outbound.SessionConversationRepository
import tech.selrarel.sbassist.outbox.AndroidOutboxCipher

class EncryptedConversationRepository(context: Context) : SessionConversationRepository {
    /**
     * Cached conversation. It is null until the first readState, and is later replaced only by a
     * finished persist or by reset.
     */
    private var state: State? = null
    private val directory = context.applicationContext.filesDir

    /**
     * This runs before the file property below is set, because Kotlin runs initializers and init
     * blocks in declaration order.
     */
    init {
        ConversationStorageMigration.retireLegacy(directory)
    }

    private val file = AtomicFile(File(directory, ConversationStorageMigration.currentFilename))
    private val cipher = AndroidOutboxCipher(KEY_ALIAS_V2)

    @Synchronized
    override fun load(): JSONObject = JSONObject(readState().transcript.toString())

    @Synchronized
    override fun save(transcript: JSONObject) {
        val bytes = transcript.toString().toByteArray(Charsets.UTF_8)
        // Transcripts over 4 MiB of UTF-8 are rejected here, so anything saved also passes the
        // same limit in readState.
        require(bytes.size <= MAX_PLAIN_BYTES)
        // copy keeps the current conversation id, and the cache is updated only inside persist
        // once the write has finished.
        persist(readState().copy(transcript = JSONObject(transcript.toString())))
    }

    @Synchronized
    override fun conversationId(): String = readState().id

    override fun title(transcript: JSONObject): String =
        "📱 ${Transcript.firstUserText(transcript).ifBlank { "Röstanteckning" }.take(58)}"

    @Synchronized
    override fun reset() {
        state = State(UUID.randomUUID().toString(), Transcript.empty())
        file.delete()
    }

    private fun readState(): State {
        state?.let { return it }
        // Any unreadable, oversized or invalid stored conversation falls back to a fresh one.
        val loaded = runCatching {
            val base = file.baseFile.takeIf(File::isFile) ?: return@runCatching null
            // An empty file, or one over 6 MiB, fails here, and runCatching turns that into a
            // fresh state.
            require(base.length() in 1..MAX_ENCRYPTED_BYTES)
            val envelope = String(file.readFully(), Charsets.UTF_8)
            val plaintext = cipher.decrypt(envelope)
            try {
                val payload = JSONObject(plaintext.toString(Charsets.UTF_8))
                require(ConversationStorageMigration.acceptsSchema(payload.optInt("version")))
                val id = payload.getString("conversationId")
                require(CONVERSATION_ID.matches(id))
                val transcript = payload.getJSONObject("transcript")
                require(transcript.toString().toByteArray(Charsets.UTF_8).size <= MAX_PLAIN_BYTES)
                State(id, transcript)
            } finally { plaintext.fill(0) }
        }.getOrNull()
        // The fallback state is cached as well, so each instance reads the file at most once.
        return (loaded ?: State(UUID.randomUUID().toString(), Transcript.empty())).also { state = it }
    }

    private fun persist(next: State) {
        val envelope = JSONObject()
            .put("version", ConversationStorageMigration.currentSchema)
            .put("conversationId", next.id)
            .put("transcript", next.transcript)
            .toString()
        val plaintext = envelope.toByteArray(Charsets.UTF_8)
        try {
            val encoded = cipher.encrypt(plaintext).toByteArray(Charsets.UTF_8)
            try {
                require(encoded.size <= MAX_ENCRYPTED_BYTES)
                val stream = file.startWrite()
                try {
                    stream.write(encoded)
                    // Syncing the descriptor puts the bytes on disk before finishWrite commits the
                    // new file.
                    stream.fd.sync()
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    // failWrite drops the partial write and keeps the previous file. The error is
                    // rethrown, so the cached state is left unchanged.
                    file.failWrite(stream)
                    throw error
                }
            } finally { encoded.fill(0) }
            state = next
        } finally { plaintext.fill(0) }
    }

    private data class State(val id: String, val transcript: JSONObject)

    private companion object {
        const val KEY_ALIAS_V2 = "sbassist.mobile.conversation.v2"
        const val MAX_ENCRYPTED_BYTES = 6 * 1024 * 1024
        const val MAX_PLAIN_BYTES = 4 * 1024 * 1024
        /**
         * A stored id outside 1 to 128 letters, digits, underscores or hyphens makes the whole
         * file count as invalid.
         */
        val CONVERSATION_ID = Regex("[A-Za-z0-9_-]{1,128}")
    }
}
