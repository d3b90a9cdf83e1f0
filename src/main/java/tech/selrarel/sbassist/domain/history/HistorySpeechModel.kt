/*
 * Speech model enum: two named models plus an UNKNOWN value.
 */
package tech.selrarel.sbassist.domain.history

enum class HistorySpeechModel { KBLAB_BASE, KBLAB_SMALL, UNKNOWN }
