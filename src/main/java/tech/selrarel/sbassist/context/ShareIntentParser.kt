package tech.selrarel.sbassist.context

import java.util.Locale
import tech.selrarel.sbassist.domain.context.MobileAttachment
import tech.selrarel.sbassist.domain.context.MobileTurnContext

object ShareIntentParser {
    const val ACTION_SEND = "android.intent.action.SEND"
    const val ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE"

    fun parse(action: String?, mimeType: String?, text: String?, uris: List<String>): SharedReview? {
        if (action != ACTION_SEND && action != ACTION_SEND_MULTIPLE) return null
        val context = ContextSanitizer.shared(text)
        val attachmentMime = mimeType
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it in MobileAttachment.SUPPORTED_MIME_TYPES }
        val attachments = attachmentMime
            ?.let { mime -> uris.asSequence()
                .filter { it.startsWith("content://") }
                .distinct()
                .take(MobileTurnContext.MAX_ATTACHMENTS)
                .mapIndexed { index, uri ->
                    val extension = when (mime) {
                        "image/png" -> "png"
                        "image/webp" -> "webp"
                        "image/heic" -> "heic"
                        "image/heif" -> "heif"
                        else -> "jpg"
                    }
                    // Names are numbered by position after filtering, so a mime of "IMAGE/PNG" and
                    // one content URI gives "shared-1.png". Supported types with no branch fall
                    // back to "jpg".
                    MobileAttachment.uri(uri, mime, "shared-${index + 1}.$extension")
                }
                .toList() }
            .orEmpty()
        if (context.isEmpty() && attachments.isEmpty()) return null
        return SharedReview(
            reviewText = "Hjälp mig med det här.",
            context = MobileTurnContext(context, attachments),
        )
    }
}
