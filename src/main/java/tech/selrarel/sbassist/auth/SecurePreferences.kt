package tech.selrarel.sbassist.auth

/**
 * getLong and getInt return null for absent keys, not zero.
 */
internal interface SecurePreferences {
    fun getString(key: String): String?
    fun getLong(key: String): Long?
    fun getInt(key: String): Int?

    /** Applies all writes and removals atomically; partial migration state is never persisted. */
    fun update(values: Map<String, Any>, remove: Set<String> = emptySet())
}
