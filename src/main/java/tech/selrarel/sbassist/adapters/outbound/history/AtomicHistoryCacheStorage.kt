/*
 * Backs HistoryCacheStorage with an AtomicFile, so size and read see only the committed base file
 * and return null when it is absent.
 */
package tech.selrarel.sbassist.adapters.outbound.history

import android.util.AtomicFile
import java.io.File

internal class AtomicHistoryCacheStorage(private val file: AtomicFile) : HistoryCacheStorage {
    override fun size(): Long? = file.baseFile.takeIf(File::isFile)?.length()
    override fun read(): ByteArray? = if (file.baseFile.isFile) file.readFully() else null
    override fun write(value: ByteArray) {
        val output = file.startWrite()
        try {
            output.write(value)
            // Forces the bytes to the device before finishWrite commits them; on any failure,
            // failWrite drops the partial write and the error is rethrown.
            output.fd.sync()
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
    override fun clear() { file.delete() }
}
