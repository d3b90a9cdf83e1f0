/*
 * Stores capture drafts in a local SQLite table, encrypting each draft's text and capture time
 * through an OutboxCipher before insert and decrypting them on read. enqueue runs inside a
 * transaction and is idempotent per operation id: an identical draft is reported as EXISTING, and
 * a different draft under the same id is rejected. pending and pendingOperationIds see only rows
 * in the pending state, while markRetry and markBlocked record a content-free error code and raise
 * the attempt count. Every public method except close is synchronized on the store, so all callers
 * share one helper under one lock, and instances come only from the companion create.
 */
package tech.selrarel.sbassist.outbox

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import tech.selrarel.sbassist.domain.assistant.OperationId

class EncryptedOutboxStore private constructor(
    private val helper: OutboxDatabase,
    private val cipher: OutboxCipher,
) : OutboxStore {
    @Synchronized
    override fun enqueue(draft: CaptureDraft): EnqueueOutcome {
        val database = helper.writableDatabase
        database.beginTransaction()
        try {
            // The lookup includes blocked rows, so a blocked id can never be inserted a second
            // time with new content.
            val existing = read(database, draft.operationId, includeBlocked = true)
            if (existing != null) {
                if (existing.draft != draft) throw OutboxConflictException()
                // Nothing was written on this path, but marking success lets endTransaction in the
                // finally block commit instead of roll back.
                database.setTransactionSuccessful()
                return EnqueueOutcome.EXISTING
            }
            // Only text and capture time go into the ciphertext; the operation id stays in
            // plaintext because it is the primary key used for lookups.
            val json = JSONObject()
                .put("text", draft.text.value)
                .put("capturedAt", draft.capturedAt)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val encrypted = try {
                cipher.encrypt(json)
            } finally {
                // The plaintext bytes are zeroed whether encrypt returns or throws.
                json.fill(0)
            }
            // insertOrThrow throws on a constraint failure, for example a capturedAt of 0 breaking
            // the created_at > 0 CHECK, and the transaction then rolls back.
            database.insertOrThrow(
                TABLE,
                null,
                ContentValues().apply {
                    put(COL_OPERATION_ID, draft.operationId.value)
                    put(COL_PAYLOAD, encrypted)
                    put(COL_STATE, STATE_PENDING)
                    put(COL_ATTEMPTS, 0)
                    put(COL_CREATED_AT, draft.capturedAt)
                },
            )
            database.setTransactionSuccessful()
            return EnqueueOutcome.INSERTED
        } finally {
            database.endTransaction()
        }
    }

    @Synchronized
    override fun pending(operationId: OperationId): OutboxEntry? =
        read(helper.readableDatabase, operationId, includeBlocked = false)

    /**
     * Ties on created_at are broken by operation id, so two rows both created at 100 with ids "b"
     * and "a" come back as "a" then "b".
     */
    @Synchronized
    override fun pendingOperationIds(): List<OperationId> =
        helper.readableDatabase.query(
            TABLE,
            arrayOf(COL_OPERATION_ID),
            "$COL_STATE = ?",
            arrayOf(STATE_PENDING),
            null,
            null,
            "$COL_CREATED_AT ASC, $COL_OPERATION_ID ASC",
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(OperationId.of(cursor.getString(0))) }
        }

    @Synchronized
    override fun markRetry(operationId: OperationId, errorCode: String) {
        updateFailure(operationId, STATE_PENDING, errorCode, incrementAttempt = true)
    }

    @Synchronized
    override fun markBlocked(operationId: OperationId, errorCode: String) {
        updateFailure(operationId, STATE_BLOCKED, errorCode, incrementAttempt = true)
    }

    @Synchronized
    override fun delete(operationId: OperationId) {
        helper.writableDatabase.delete(TABLE, "$COL_OPERATION_ID = ?", arrayOf(operationId.value))
    }

    @Synchronized
    fun checkpoint() {
        helper.writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { while (it.moveToNext()) Unit }
    }

    override fun close() = helper.close()

    /**
     * With includeBlocked the row is matched on id alone, otherwise on id plus the pending state;
     * the query is limited to one row.
     */
    private fun read(database: SQLiteDatabase, operationId: OperationId, includeBlocked: Boolean): OutboxEntry? {
        val selection = if (includeBlocked) "$COL_OPERATION_ID = ?" else "$COL_OPERATION_ID = ? AND $COL_STATE = ?"
        val args = if (includeBlocked) arrayOf(operationId.value) else arrayOf(operationId.value, STATE_PENDING)
        return database.query(
            TABLE,
            arrayOf(COL_PAYLOAD, COL_STATE, COL_ATTEMPTS, COL_LAST_ERROR),
            selection,
            args,
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.toEntry(operationId)
        }
    }

    /**
     * Column order follows the projection in read: payload, state, attempts, last error.
     */
    private fun Cursor.toEntry(operationId: OperationId): OutboxEntry {
        var plaintext: ByteArray? = null
        try {
            plaintext = cipher.decrypt(getString(0))
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            // Keys missing from the decrypted JSON fall back to "" and -1 before
            // CaptureDraft.create sees them.
            val draft = CaptureDraft.create(operationId, json.optString("text", ""), json.optLong("capturedAt", -1))
            val state = when (getString(1)) {
                STATE_PENDING -> OutboxEntryState.PENDING
                STATE_BLOCKED -> OutboxEntryState.BLOCKED
                else -> error("invalid outbox state")
            }
            // A negative stored attempt count is raised to 0, and a SQL NULL error code stays
            // null.
            return OutboxEntry(draft, state, getInt(2).coerceAtLeast(0), if (isNull(3)) null else getString(3))
        } finally {
            // The decrypted bytes are zeroed even when parsing or mapping throws; if decrypt
            // itself fails, plaintext is still null and nothing is cleared.
            plaintext?.fill(0)
        }
    }

    private fun updateFailure(
        operationId: OperationId,
        state: String,
        errorCode: String,
        incrementAttempt: Boolean,
    ) {
        // The code must be 1 to 80 lowercase letters, digits or underscores, so "timeout_5xx"
        // passes and "Timeout" or "" fails.
        require(ERROR_CODE_PATTERN.matches(errorCode)) { "invalid content-free error code" }
        val db = helper.writableDatabase
        val values = ContentValues().apply {
            put(COL_STATE, state)
            put(COL_LAST_ERROR, errorCode)
        }
        if (incrementAttempt) {
            // The increment is done in SQL against the stored value rather than by reading and
            // writing back. An id with no row updates nothing and raises no error.
            db.execSQL(
                "UPDATE $TABLE SET $COL_STATE = ?, $COL_LAST_ERROR = ?, $COL_ATTEMPTS = $COL_ATTEMPTS + 1 WHERE $COL_OPERATION_ID = ?",
                arrayOf(state, errorCode, operationId.value),
            )
        } else {
            db.update(TABLE, values, "$COL_OPERATION_ID = ?", arrayOf(operationId.value))
        }
    }

    private class OutboxDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        /**
         * Write-ahead logging is turned off for this database.
         */
        init { setWriteAheadLoggingEnabled(false) }

        override fun onConfigure(db: SQLiteDatabase) {
            super.onConfigure(db)
            db.setForeignKeyConstraintsEnabled(true)
        }

        override fun onCreate(db: SQLiteDatabase) {
            // The CHECKs mirror the store's rules: only the two state values, attempts never below
            // 0, and a created_at above 0.
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "$COL_OPERATION_ID TEXT PRIMARY KEY NOT NULL," +
                    "$COL_PAYLOAD TEXT NOT NULL," +
                    "$COL_STATE TEXT NOT NULL CHECK ($COL_STATE IN ('$STATE_PENDING','$STATE_BLOCKED'))," +
                    "$COL_ATTEMPTS INTEGER NOT NULL DEFAULT 0 CHECK ($COL_ATTEMPTS >= 0)," +
                    "$COL_CREATED_AT INTEGER NOT NULL CHECK ($COL_CREATED_AT > 0)," +
                    "$COL_LAST_ERROR TEXT NULL" +
                    ")",
            )
            // This index covers the state filter and the created_at ordering used by
            // pendingOperationIds.
            db.execSQL("CREATE INDEX ${TABLE}_pending ON $TABLE ($COL_STATE, $COL_CREATED_AT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change throws, because only schema version 1 exists.
            error("Unsupported outbox database migration $oldVersion -> $newVersion")
        }
    }

    companion object {
        private const val TABLE = "capture_outbox"
        private const val COL_OPERATION_ID = "operation_id"
        private const val COL_PAYLOAD = "payload_ciphertext"
        private const val COL_STATE = "state"
        private const val COL_ATTEMPTS = "attempt_count"
        private const val COL_CREATED_AT = "created_at"
        private const val COL_LAST_ERROR = "last_error_code"
        private const val STATE_PENDING = "pending"
        private const val STATE_BLOCKED = "blocked"
        private val ERROR_CODE_PATTERN = Regex("^[a-z0-9_]{1,80}$")
        private const val DEFAULT_DATABASE = "sbassist-outbox.db"
        private const val DEFAULT_KEY_ALIAS = "sbassist.outbox.v1"

        /**
         * The helper is given the application context rather than the caller's context. The key
         * alias is passed to AndroidOutboxCipher.
         */
        fun create(
            context: Context,
            databaseName: String = DEFAULT_DATABASE,
            keyAlias: String = DEFAULT_KEY_ALIAS,
        ): EncryptedOutboxStore = EncryptedOutboxStore(
            helper = OutboxDatabase(context.applicationContext, databaseName),
            cipher = AndroidOutboxCipher(keyAlias),
        )
    }
}
