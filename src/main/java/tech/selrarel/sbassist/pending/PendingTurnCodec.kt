/*
 * Converts a pending turn to and from UTF-8 JSON bytes holding a schema number, operation ID,
 * transcript text, mode, and an optional context of typed items and Base64 attachments. encode and
 * decode each accept only ASK or ACT modes, limit the raw attachment total to 15 MiB and limit the
 * encoded size to 22 MiB. sameDurableContent compares two turns by their encoded bytes, and the
 * store uses it to reject a different turn saved under an existing operation ID.
 */
package tech.selrarel.sbassist.pending

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import tech.selrarel.sbassist.domain.assistant.OperationId
import tech.selrarel.sbassist.domain.assistant.PendingTurn
import tech.selrarel.sbassist.domain.assistant.SessionText
import tech.selrarel.sbassist.domain.context.MobileAttachment
import tech.selrarel.sbassist.domain.context.MobileContextItem
import tech.selrarel.sbassist.domain.context.MobileContextKind
import tech.selrarel.sbassist.domain.context.MobileTurnContext
import tech.selrarel.sbassist.domain.mode.InteractionMode
import tech.selrarel.sbassist.domain.mode.InteractionRouter

/** Storage representation of a pending turn. */
internal object PendingTurnCodec {
    private const val MAX_ENCODED_BYTES = 22 * 1024 * 1024
    private const val MAX_ATTACHMENT_BYTES = 15L * 1024L * 1024L

    fun sameDurableContent(first: PendingTurn, second: PendingTurn): Boolean {
        val firstBytes = encode(first)
        val secondBytes = encode(second)
        // Only fields written by encode take part in the comparison, and both encodings are zeroed
        // afterwards.
        return try { MessageDigest.isEqual(firstBytes, secondBytes) }
        finally { firstBytes.fill(0); secondBytes.fill(0) }
    }

    fun encode(turn: PendingTurn): ByteArray {
        require(turn.route.mode == InteractionMode.ASK || turn.route.mode == InteractionMode.ACT)
        val root = JSONObject()
            .put("schema", 1)
            .put("operationId", turn.operationId.value)
            .put("text", turn.transcript.value)
            .put("mode", turn.route.mode.persisted)
        // With a null context neither array is written, and decode turns absent or empty arrays
        // back into a null context.
        turn.context?.let { context ->
            root.put("items", JSONArray().apply {
                context.items.forEach {
                    put(JSONObject().put("kind", it.kind.wire).put("value", it.value))
                }
            })
            // The running total counts raw bytes before Base64, which grows them by a third: 15
            // MiB of attachments becomes about 20 MiB of text, still under the 22 MiB encoded cap.
            var byteCount = 0L
            root.put("attachments", JSONArray().apply {
                context.attachments.forEach {
                    // An attachment holding no bytes is rejected instead of being written without
                    // its content.
                    val bytes = requireNotNull(it.bytes) { "content URI must be materialized before persistence" }
                    byteCount += bytes.size
                    require(byteCount <= MAX_ATTACHMENT_BYTES) { "pending attachments too large" }
                    put(JSONObject()
                        .put("mimeType", it.mimeType)
                        .put("filename", it.filename)
                        .put("bytes", Base64.getEncoder().encodeToString(bytes)))
                }
            })
        }
        return root.toString().toByteArray(Charsets.UTF_8).also {
            require(it.size <= MAX_ENCODED_BYTES) { "pending turn too large" }
        }
    }

    fun decode(bytes: ByteArray): PendingTurn {
        require(bytes.isNotEmpty() && bytes.size <= MAX_ENCODED_BYTES)
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.getInt("schema") == 1)
        val operationId = OperationId.of(root.getString("operationId"))
        // The text is trimmed and must not be empty, so a whitespace-only transcript fails decode,
        // and the store then discards the file.
        val text = root.getString("text").trim()
        require(text.isNotEmpty())
        val mode = InteractionMode.fromPersisted(root.getString("mode"))
        require(mode == InteractionMode.ASK || mode == InteractionMode.ACT)
        val itemsJson = root.optJSONArray("items")
        val items = buildList {
            if (itemsJson != null) for (index in 0 until itemsJson.length()) {
                val value = itemsJson.getJSONObject(index)
                add(MobileContextItem(MobileContextKind.fromWire(value.getString("kind")), value.getString("value")))
            }
        }
        val attachmentsJson = root.optJSONArray("attachments")
        val attachments = buildList {
            if (attachmentsJson != null) {
                // Read-back data is bounded again here, by the attachment count and by the running
                // byte total after Base64 decoding.
                require(attachmentsJson.length() <= MobileTurnContext.MAX_ATTACHMENTS)
                var byteCount = 0L
                for (index in 0 until attachmentsJson.length()) {
                    val value = attachmentsJson.getJSONObject(index)
                    val attachmentBytes = Base64.getDecoder().decode(value.getString("bytes"))
                    byteCount += attachmentBytes.size
                    require(byteCount <= MAX_ATTACHMENT_BYTES)
                    add(MobileAttachment.bytes(attachmentBytes, value.getString("mimeType"), value.getString("filename")))
                }
            }
        }
        return PendingTurn(
            transcript = SessionText.of(text),
            route = InteractionRouter.route(mode, text),
            operationId = operationId,
            context = if (items.isEmpty() && attachments.isEmpty()) null else MobileTurnContext(items, attachments),
        )
    }

}
