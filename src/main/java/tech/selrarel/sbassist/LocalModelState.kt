/*
 * Model availability: LocalModelManager.state only returns READY, MISSING or CORRUPT.
 */
package tech.selrarel.sbassist

internal enum class LocalModelState { READY, MISSING, CORRUPT, DOWNLOADING }
