/*
 * Package name and display label read for one discovered engine.
 */
package tech.selrarel.sbassist.adapters.outbound.voice

data class AndroidTtsEngineRecord(val packageName: String, val label: String)
