/*
 * Decides keyguard visibility by passing the allow-while-locked flag straight through.
 */
package tech.selrarel.sbassist.config

object KeyguardVisibilityPolicy {
    fun canShow(allowWhileLocked: Boolean): Boolean = allowWhileLocked
}
