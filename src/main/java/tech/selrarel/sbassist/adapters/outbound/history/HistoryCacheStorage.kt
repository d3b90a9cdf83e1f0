/*
 * Raw byte storage for the cache; in AtomicHistoryCacheStorage, size and read give null when
 * nothing is stored.
 */
package tech.selrarel.sbassist.adapters.outbound.history

interface HistoryCacheStorage {
    fun size(): Long?
    fun read(): ByteArray?
    fun write(value: ByteArray)
    fun clear()
}
