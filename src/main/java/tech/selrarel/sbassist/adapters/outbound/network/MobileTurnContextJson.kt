/*
 * Serialises a turn context into {"items":[{"kind","value"}...]}, appending server upload paths as
 * FILE items after the existing items.
 */
package tech.selrarel.sbassist.adapters.outbound.network

import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.domain.context.MobileContextItem
import tech.selrarel.sbassist.domain.context.MobileContextKind
import tech.selrarel.sbassist.domain.context.MobileTurnContext

/**
 * matches() must cover the whole string: "uploads/" and then 1 to 220 letters, digits, dots,
 * underscores or hyphens, with no further slash.
 */
private val uploadedFilePath = Regex("""uploads/[A-Za-z0-9._-]{1,220}""")

/** Uploaded paths are appended as FILE items, up to eight items in total. */
fun MobileTurnContext.toJson(uploadedPaths: List<String> = emptyList()): JSONObject {
    // One path per attachment is required, but paths past the item cap are dropped unchecked: with
    // room for two more items, only the first two are validated and added.
    require(uploadedPaths.size == attachments.size)
    val effectiveItems = buildList {
        addAll(items)
        uploadedPaths.take(MobileTurnContext.MAX_ITEMS - size).forEach { path ->
            require(uploadedFilePath.matches(path)) { "invalid uploaded file path" }
            add(MobileContextItem(MobileContextKind.FILE, path))
        }
    }
    // A context with no items and no uploads is refused rather than sent as an empty array.
    require(effectiveItems.isNotEmpty())
    return JSONObject().put(
        "items",
        JSONArray().apply {
            effectiveItems.forEach { item ->
                put(JSONObject().put("kind", item.kind.wire).put("value", item.value))
            }
        },
    )
}
