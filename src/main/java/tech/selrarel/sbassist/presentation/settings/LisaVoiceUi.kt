/*
 * Four status values for the Lisa voice that carry no label or data.
 */
package tech.selrarel.sbassist.presentation.settings

enum class LisaVoiceUi { READY, MISSING, CORRUPT, DOWNLOADING }
