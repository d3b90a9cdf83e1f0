/*
 * Names the current conversation file and schema version, and deletes the v1 file together with
 * its .bak and .new companions.
 */
package tech.selrarel.sbassist.adapters.outbound.persistence

import java.io.File

/** Persisted conversation schema policy. */
object ConversationStorageMigration {
    const val currentFilename = "mobile-conversation-v2.enc"
    const val currentSchema = 2
    private const val legacyFilename = "mobile-conversation-v1.enc"

    /**
     * Only the exact current version passes, so 1 or 3 are both rejected.
     */
    fun acceptsSchema(version: Int): Boolean = version == currentSchema

    fun retireLegacy(directory: File) {
        listOf(
            legacyFilename,
            "$legacyFilename.bak",
            "$legacyFilename.new",
        ).forEach { name ->
            val file = directory.resolve(name)
            if (file.exists()) {
                // Failed deletions are ignored, so one leftover file does not stop the others
                // being tried.
                runCatching { file.delete() }
            }
        }
    }
}
