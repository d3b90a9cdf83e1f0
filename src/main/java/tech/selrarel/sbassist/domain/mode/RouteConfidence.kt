/*
 * Grades how a route was reached: user choice, prefix match, or fallback.
 */
package tech.selrarel.sbassist.domain.mode

enum class RouteConfidence { EXPLICIT, HIGH, FALLBACK }
