/*
 * Unpacks a ZIP stream into a target folder, but only entries under one named top-level folder,
 * and strips that folder from the paths it writes. Each entry's path is checked before it is
 * written, and extraction stops with IllegalArgumentException once the entry or byte limit is
 * passed. The result gives the entry and byte counts.
 */
package tech.selrarel.sbassist.tts

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

internal object SafeZipExtractor {
    fun extract(
        input: InputStream,
        target: File,
        expectedRoot: String,
        maxBytes: Long = 100L * 1024 * 1024,
        maxEntries: Int = 1000,
    ): ExtractionResult {
        require(expectedRoot.isNotBlank() && '/' !in expectedRoot && '\\' !in expectedRoot)
        require(maxBytes > 0 && maxEntries > 0)
        target.mkdirs()
        val canonicalTarget = target.canonicalFile
        var entries = 0
        var bytes = 0L
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                require('\\' !in entry.name) { "ZIP path uses an invalid separator" }
                require(entry.name == expectedRoot || entry.name.startsWith("$expectedRoot/")) {
                    "ZIP entry is outside the expected root"
                }
                // With root "voice", the entry "voice/data/a.txt" becomes "data/a.txt", while
                // "voice" and "voice/" become empty and are skipped without being counted.
                val relative = entry.name.removePrefix(expectedRoot).removePrefix("/")
                if (relative.isEmpty()) {
                    zip.closeEntry()
                    continue
                }
                val safeRelative = if (entry.isDirectory) relative.removeSuffix("/") else relative
                safeRelative.split('/').forEach { part ->
                    require(part.isNotEmpty() && part != "." && part != "..") {
                        "ZIP entry has an unsafe path"
                    }
                }
                entries += 1
                require(entries <= maxEntries) { "ZIP contains too many entries" }
                val output = File(canonicalTarget, safeRelative).canonicalFile
                // Canonical paths resolve symlinks, and the trailing separator also rejects a
                // sibling such as "target2".
                require(output.path.startsWith(canonicalTarget.path + File.separator)) {
                    "ZIP entry escapes target"
                }
                if (entry.isDirectory) {
                    output.mkdirs()
                } else {
                    output.parentFile?.mkdirs()
                    FileOutputStream(output).use { stream ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = zip.read(buffer)
                            if (count < 0) break
                            // The total spans all entries, so the limit caps the whole archive's
                            // decompressed size.
                            bytes += count
                            require(bytes <= maxBytes) { "ZIP expands beyond its byte limit" }
                            stream.write(buffer, 0, count)
                        }
                        // Flushes each file to storage before the next entry is read.
                        stream.fd.sync()
                    }
                }
                zip.closeEntry()
            }
        }
        return ExtractionResult(entries, bytes)
    }
}
