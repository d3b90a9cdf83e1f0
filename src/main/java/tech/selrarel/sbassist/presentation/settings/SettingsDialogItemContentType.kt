/*
 * Turns an item-based content-type function into an index-based one by reading items[index]. An
 * out-of-range index throws from the list lookup.
 */
package tech.selrarel.sbassist.presentation.settings

class SettingsDialogItemContentType(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
