/*
 * Wraps an operation id string that can only be built through of. It throws
 * IllegalArgumentException unless the value is "mop_" followed by 1 to 120 letters, digits, dots,
 * underscores or hyphens. Equality compares the strings.
 */
package tech.selrarel.sbassist.domain.assistant

class OperationId private constructor(val value: String) {
  override fun equals(other: Any?): Boolean = other is OperationId && value == other.value

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = value

  companion object {
    private val pattern = Regex("^mop_[A-Za-z0-9._-]{1,120}$")

    fun of(value: String): OperationId {
      require(pattern.matches(value)) { "invalid mobile operation id" }
      return OperationId(value)
    }
  }
}
