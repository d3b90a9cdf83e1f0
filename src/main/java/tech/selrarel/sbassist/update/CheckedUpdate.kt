/*
 * Pairs a parsed update manifest with the verdict computed for the installed version.
 */
package tech.selrarel.sbassist.update

data class CheckedUpdate(
    val manifest: UpdateManifest,
    val decision: UpdateDecision
)
