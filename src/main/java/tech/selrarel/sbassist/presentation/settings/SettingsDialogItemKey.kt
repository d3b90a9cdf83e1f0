/*
 * Does the same index-to-item lookup for keys, except the key function must return non-null.
 */
package tech.selrarel.sbassist.presentation.settings

class SettingsDialogItemKey(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
