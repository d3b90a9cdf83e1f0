package tech.selrarel.sbassist.domain.assistant

/**
 * Text spoken or typed in a session. Equality is by value; toString never shows the text.
 */
class SessionText private constructor(val value: String) {
  override fun equals(other: Any?): Boolean = other is SessionText && value == other.value

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = "SessionText(length=${value.length})"

  companion object {
    val EMPTY: SessionText = SessionText("")

    fun of(value: String): SessionText = if (value.isEmpty()) EMPTY else SessionText(value)
  }
}
