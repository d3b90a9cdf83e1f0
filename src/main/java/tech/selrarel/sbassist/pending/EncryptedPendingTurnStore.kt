/*
 * Keeps one pending turn as a single encrypted file: save encodes it with PendingTurnCodec,
 * encrypts it, checks the size and writes it through AtomicFile, and load does the reverse. load
 * deletes the file if it is empty, too large, or fails to decrypt or decode. All methods are
 * synchronized, and save and clear call load first, so corrupt state is removed before they decide
 * anything.
 */
package tech.selrarel.sbassist.pending

import android.content.Context
import android.util.AtomicFile
import java.io.File
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn
import tech.selrarel.sbassist.outbox.AndroidOutboxCipher
import tech.selrarel.sbassist.outbox.OutboxCipher

/**
 * Holds at most one pending interactive turn, encrypted and size-capped. Saving
 * a turn with a different operation ID or different content is rejected, so the
 * already-pending user turn is never overwritten.
 */
internal class EncryptedPendingTurnStore private constructor(
    private val file: AtomicFile,
    private val cipher: OutboxCipher,
) {
    @Synchronized
    fun save(turn: PendingTurn) {
        val existing = load()
        if (existing != null) {
            require(existing.operationId == turn.operationId) { "another interactive turn is pending" }
            require(PendingTurnCodec.sameDurableContent(existing, turn)) {
                "operation id already belongs to different content"
            }
            // Saving the same ID with the same content leaves the file untouched.
            return
        }
        val rawBytes = PendingTurnCodec.encode(turn)
        // The plaintext buffer is zeroed even if encryption throws; the ciphertext string is
        // stored as UTF-8, which load decodes with the same charset.
        val ciphertext = try { cipher.encrypt(rawBytes).toByteArray(Charsets.UTF_8) } finally { rawBytes.fill(0) }
        require(ciphertext.size <= MAX_ENCRYPTED_BYTES)
        val output = file.startWrite()
        // Syncing before finishWrite puts the bytes on disk before the new file replaces the old
        // one, and any failure rolls the write back and rethrows.
        try { output.write(ciphertext); output.fd.sync(); file.finishWrite(output) }
        catch (failure: Exception) { file.failWrite(output); throw failure }
        finally { ciphertext.fill(0) }
    }

    @Synchronized
    fun load(): PendingTurn? {
        if (!file.baseFile.isFile) return null
        val storedLength = file.baseFile.length()
        // A zero-length file, or one over 30 MiB, is deleted without being read.
        if (storedLength !in 1L..MAX_ENCRYPTED_BYTES.toLong()) { file.delete(); return null }
        var encrypted: ByteArray? = null
        var plaintext: ByteArray? = null
        return try {
            encrypted = file.readFully()
            plaintext = cipher.decrypt(String(encrypted, Charsets.UTF_8))
            PendingTurnCodec.decode(plaintext)
        } catch (_: Exception) {
            // Unreadable or corrupt state is discarded.
            file.delete()
            null
        } finally {
            encrypted?.fill(0)
            plaintext?.fill(0)
        }
    }

    @Synchronized
    fun clear(expectedOperationId: OperationId? = null) {
        // A null from load never equals a non-null expected ID, so the file is left alone unless
        // the stored turn carries that ID.
        if (expectedOperationId != null && load()?.operationId != expectedOperationId) return
        file.delete()
    }

    companion object {
        private const val KEY_ALIAS = "sbassist.pending.interactive.v1"
        private const val FILENAME = "pending-interactive-v1.enc"
        private const val MAX_ENCRYPTED_BYTES = 30 * 1024 * 1024

        fun create(context: Context): EncryptedPendingTurnStore {
            val root = File(context.applicationContext.filesDir, FILENAME)
            return EncryptedPendingTurnStore(
                AtomicFile(root),
                AndroidOutboxCipher(KEY_ALIAS),
            )
        }
    }
}
