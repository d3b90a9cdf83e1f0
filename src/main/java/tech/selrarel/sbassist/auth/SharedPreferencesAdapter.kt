/*
 * Backs SecurePreferences with Android SharedPreferences. Reads map absent keys to null, and each
 * update becomes one editor commit.
 */
package tech.selrarel.sbassist.auth

import android.content.SharedPreferences

internal class SharedPreferencesAdapter(private val preferences: SharedPreferences) : SecurePreferences {
    override fun getString(key: String): String? = preferences.getString(key, null)

    /**
     * Without the contains check, an absent key and a stored 0 would look the same.
     */
    override fun getLong(key: String): Long? {
        return if (preferences.contains(key)) preferences.getLong(key, 0L) else null
    }

    override fun getInt(key: String): Int? {
        return if (preferences.contains(key)) preferences.getInt(key, 0) else null
    }

    override fun update(values: Map<String, Any>, remove: Set<String>) {
        val editor = preferences.edit()
        // Removals are queued before puts, so a key in both sets ends up written.
        remove.forEach(editor::remove)
        values.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Long -> editor.putLong(key, value)
                is Int -> editor.putInt(key, value)
                else -> error("Unsupported secure preference value for $key")
            }
        }
        // commit writes synchronously and returns false on failure, which becomes an exception
        // here.
        check(editor.commit()) { "Kunde inte spara den säkra mobilidentiteten." }
    }
}
