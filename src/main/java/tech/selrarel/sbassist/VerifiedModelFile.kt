/*
 * Checks a downloaded file against an expected byte size and SHA-256 hash and moves it into place
 * only when both match. matches checks the size first, so a file of the wrong length is rejected
 * without being read, then streams the contents through the digest. install deletes the source
 * whenever verification or the move fails, so a rejected file does not linger at the source path.
 */
package tech.selrarel.sbassist

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object VerifiedModelFile {
    fun matches(file: File, expectedSize: Long, expectedSha256: String): Boolean {
        if (!file.isFile || file.length() != expectedSize) return false
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all; the case-insensitive
        // comparison also accepts an uppercase expected hash.
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        return actual.equals(expectedSha256, ignoreCase = true)
    }

    fun install(source: File, target: File, expectedSize: Long, expectedSha256: String): Boolean {
        if (!matches(source, expectedSize, expectedSha256)) {
            source.delete()
            return false
        }
        target.parentFile?.mkdirs()
        // With ATOMIC_MOVE the target is either the old file or the complete new one; if the
        // filesystem cannot move atomically, the move throws and install returns false.
        val replaced = runCatching {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.isSuccess
        if (!replaced) source.delete()
        return replaced
    }
}
