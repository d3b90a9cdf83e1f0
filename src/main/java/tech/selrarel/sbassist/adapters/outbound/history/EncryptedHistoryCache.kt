/*
 * Keeps one encrypted snapshot of the history list page and at most one conversation, tagged with
 * the owner device id. Each save reads the current state, merges in the new part, encodes it with
 * the device id, encrypts it and writes the whole blob. Each load size-checks, reads, decrypts and
 * decodes that blob. Read failures clear the stored file, so callers get null rather than an
 * error. The public methods are synchronized, so their read-merge-write steps do not interleave.
 * The file also holds JSON field helpers and a grapheme counter.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.text.BreakIterator
import java.util.Locale
import org.json.JSONObject
import tech.selrarel.sbassist.domain.history.ConversationHistory
import tech.selrarel.sbassist.domain.history.ConversationId
import tech.selrarel.sbassist.domain.history.HistoryPage
import tech.selrarel.sbassist.outbox.AndroidOutboxCipher
import tech.selrarel.sbassist.outbox.OutboxCipher

class EncryptedHistoryCache(
    override val ownerDeviceId: String,
    private val storage: HistoryCacheStorage,
    private val cipher: OutboxCipher,
    private val maxEncryptedBytes: Int = DEFAULT_MAX_ENCRYPTED_BYTES,
) : HistoryCache {

    init {
        // The id must be dev_ followed by 1 to 120 letters, digits, dots, underscores or hyphens,
        // e.g. dev_a1.
        require(DEVICE_ID.matches(ownerDeviceId))
        // The size cap must lie between 1 byte and 16 MiB; the default is 8 MiB.
        require(maxEncryptedBytes in 1..ABSOLUTE_MAX_ENCRYPTED_BYTES)
    }

    @Synchronized
    override fun savePage(page: HistoryPage) {
        // Only the first 100 summaries are kept, so nextCursor is cleared and the cached page never
        // offers further items.
        val safePage = page.copy(conversations = page.conversations.take(MAX_SUMMARIES), nextCursor = null)
        // A missing or unreadable cache starts from an empty state, so saving a page keeps
        // whatever conversation is already stored alongside it.
        persist((readState() ?: CacheState()).copy(page = safePage))
    }

    @Synchronized
    override fun loadPage(): HistoryPage? = readState()?.page

    @Synchronized
    override fun saveConversation(history: ConversationHistory) {
        // Keeps the last 64 turns and the first 512 timeline events of each turn, e.g. a 70-turn
        // history stores turns 7 to 70.
        val safe =
            history.copy(
                turns =
                    history.turns.takeLast(MAX_TURNS).map { turn ->
                        turn.copy(timeline = turn.timeline.take(MAX_EVENTS))
                    },
            )
        val current = readState() ?: CacheState()
        // If the conversation cannot be stored, keep the page and drop the conversation.
        if (!persist(current.copy(conversation = safe))) {
            persist(current.copy(conversation = null))
        }
    }

    @Synchronized
    override fun loadConversation(id: ConversationId): ConversationHistory? =
        readState()?.conversation?.takeIf { it.id == id }

    // Buffers holding plaintext or ciphertext are zeroed after use.
    private fun persist(state: CacheState): Boolean {
        var plainBytes: ByteArray? = null
        var sealedBytes: ByteArray? = null
        return try {
            val plain = HistoryCacheCodec.encode(ownerDeviceId, state)
            plainBytes = plain
            val sealed = cipher.encrypt(plain).toByteArray(Charsets.UTF_8)
            sealedBytes = sealed
            // An oversized ciphertext is not written, and false is returned without clearing the
            // file already stored.
            if (sealed.size > maxEncryptedBytes) return false
            storage.write(sealed)
            true
        } catch (_: Exception) {
            // An encoding, encryption or write failure removes the stored file.
            storage.clear()
            false
        } finally {
            plainBytes?.fill(0)
            sealedBytes?.fill(0)
        }
    }

    // An unreadable or oversized cache file is discarded.
    private fun readState(): CacheState? {
        val size = storage.size() ?: return null
        // A size of 0, or one above the cap such as 9 MiB under the default, removes the file
        // before any read.
        if (size !in 1..maxEncryptedBytes.toLong()) {
            storage.clear()
            return null
        }
        var sealedBytes: ByteArray? = null
        var plainBytes: ByteArray? = null
        return try {
            val sealed = storage.read() ?: return null
            sealedBytes = sealed
            // Rechecks the bytes actually read, since they may differ from the earlier size().
            check(sealed.size <= maxEncryptedBytes) { "history cache too large" }
            val plain =
                cipher.decrypt(String(sealed, Charsets.UTF_8))
            plainBytes = plain
            HistoryCacheCodec.decode(ownerDeviceId, plain)
        } catch (_: Exception) {
            storage.clear()
            null
        } finally {
            sealedBytes?.fill(0)
            plainBytes?.fill(0)
        }
    }

    /**
     * In-memory form of the whole cache; either part may be absent.
     */
    data class CacheState(
        val page: HistoryPage? = null,
        val conversation: ConversationHistory? = null,
    )

    companion object {
        private const val DEFAULT_MAX_ENCRYPTED_BYTES = 8 * 1024 * 1024
        private const val ABSOLUTE_MAX_ENCRYPTED_BYTES = 16 * 1024 * 1024
        private const val MAX_SUMMARIES = 100
        private const val MAX_TURNS = 64
        private const val MAX_EVENTS = 512
        private const val FILENAME = "mobile-history-v1.enc"
        private const val KEY_ALIAS = "sbassist.mobile.history.v1"
        private val DEVICE_ID = Regex("dev_[A-Za-z0-9._-]{1,120}")

        fun create(context: Context, deviceId: String): EncryptedHistoryCache =
            EncryptedHistoryCache(
                ownerDeviceId = deviceId,
                storage =
                    AtomicHistoryCacheStorage(
                        AtomicFile(File(context.applicationContext.filesDir, FILENAME)),
                    ),
                cipher = AndroidOutboxCipher(KEY_ALIAS),
            )
    }
}

/**
 * Matches C0 control characters and DEL, but leaves tab, line feed and carriage return unmatched.
 */
internal val CACHE_CONTROL = Regex("""[\u0000-\u0008\u000b\u000c\u000e-\u001f\u007f]""")

/**
 * Matches the exact constant name. An unknown name throws.
 */
internal inline fun <reified T : Enum<T>> enum(name: String): T =
    enumValues<T>().firstOrNull { it.name == name }
        ?: throw IllegalStateException("invalid enum")

/**
 * Works like enum, but a missing or JSON-null key gives null instead of throwing.
 */
private inline fun <reified T : Enum<T>> JSONObject.optionalEnum(key: String): T? =
    optionalString(this, key)?.let { value ->
        enumValues<T>().firstOrNull { it.name == value } ?: throw IllegalStateException("invalid enum")
    }

internal fun optionalString(json: JSONObject, key: String): String? =
    if (json.has(key) && !json.isNull(key)) json.getString(key) else null

internal fun optionalLong(json: JSONObject, key: String): Long? =
    if (json.has(key) && !json.isNull(key)) json.getLong(key) else null

/**
 * A negative value throws IllegalArgumentException, and a missing key throws from getLong.
 */
internal fun nonNegativeLong(json: JSONObject, key: String): Long =
    json.getLong(key).also { value ->
        require(value >= 0L)
    }

/**
 * Counts user-perceived characters through root-locale character breaks, e.g. an e followed by a
 * combining acute accent counts 1, not 2; an empty string gives 0 because the first next() is
 * DONE.
 */
internal fun graphemeCount(value: String): Int {
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(value)
    var count = 0
    var start = iterator.first()
    while (start != BreakIterator.DONE) {
        val end = iterator.next()
        if (end == BreakIterator.DONE) break
        count += 1
        start = end
    }
    return count
}
