/*
 * Turns raw screen data and shared text into bounded context items. Each input is normalized to
 * one trimmed line with a per-kind character cap. URLs are kept only if they are absolute http or
 * https addresses. assist orders items as title, URL, then text, and bounded then spends a shared
 * UTF-8 byte budget in that order, so screen text receives whatever bytes remain.
 */
package tech.selrarel.sbassist.context

import java.net.URI
import tech.selrarel.sbassist.domain.context.MobileContextItem
import tech.selrarel.sbassist.domain.context.MobileContextKind
import tech.selrarel.sbassist.domain.context.MobileTurnContext

object ContextSanitizer {
    fun assist(title: String?, url: String?, visibleTexts: List<String>): MobileTurnContext {
        val items = buildList {
            normalize(title, MobileContextKind.SCREEN_TITLE.maxCharacters)
                ?.let { add(MobileContextItem(MobileContextKind.SCREEN_TITLE, it)) }
            safeUrl(url)?.let { add(MobileContextItem(MobileContextKind.SCREEN_URL, it)) }
            // Texts are deduplicated after normalization, so variants that differ only in spacing
            // or control characters collapse into one line before being joined and capped at 8,000
            // bytes.
            visibleTexts.asSequence()
                .mapNotNull { normalize(it, MobileContextKind.SCREEN_TEXT.maxCharacters) }
                .distinct()
                .joinToString("\n")
                .let { truncateUtf8(it, MobileContextKind.SCREEN_TEXT.maxCharacters, 8_000) }
                .takeIf { it.isNotBlank() }
                ?.let { add(MobileContextItem(MobileContextKind.SCREEN_TEXT, it)) }
        }
        return bounded(items)
    }

    fun shared(text: String?): List<MobileContextItem> {
        val clean = normalize(text, MobileContextKind.SHARED_TEXT.maxCharacters) ?: return emptyList()
        val safe = safeUrl(clean)
        // The whole text counts as a URL only if the ASCII form is unchanged. For example, a link
        // with non-ASCII characters is percent-encoded, no longer matches, and stays shared text.
        return if (safe != null && safe == clean) {
            listOf(MobileContextItem(MobileContextKind.SHARED_URL, safe))
        } else {
            listOf(MobileContextItem(MobileContextKind.SHARED_TEXT, truncateUtf8(clean, MobileContextKind.SHARED_TEXT.maxCharacters, 8_000)))
        }
    }

    fun safeUrl(raw: String?): String? {
        val value = normalize(raw, MobileContextKind.SCREEN_URL.maxCharacters) ?: return null
        // A malformed URI throws from the constructor and a failed require throws too. runCatching
        // turns both into null.
        return runCatching {
            val uri = URI(value)
            // The scheme match is exact and lowercase. A URI without a host, such as an opaque
            // mailto address, fails the next check.
            require(uri.scheme == "https" || uri.scheme == "http")
            require(!uri.host.isNullOrBlank())
            uri.toASCIIString().take(MobileContextKind.SCREEN_URL.maxCharacters)
        }.getOrNull()
    }

    private fun bounded(items: List<MobileContextItem>): MobileTurnContext {
        val result = mutableListOf<MobileContextItem>()
        var total = 0
        for (item in items.take(MobileTurnContext.MAX_ITEMS)) {
            val remaining = MobileTurnContext.MAX_TOTAL_BYTES - total
            if (remaining <= 0) break
            // Each item gets at most the bytes still unspent. An item truncated to blank is
            // skipped without using any budget.
            val value = truncateUtf8(item.value, item.kind.maxCharacters, remaining)
            if (value.isBlank()) continue
            result.add(MobileContextItem(item.kind, value))
            total += value.toByteArray(Charsets.UTF_8).size
        }
        return MobileTurnContext(result)
    }

    private fun normalize(raw: String?, maxCharacters: Int): String? = raw
        ?.replace(Regex("[\\p{Cc}&&[^\\n\\t]]"), " ")
        ?.replace(Regex("\\s+"), " ")
        ?.trim()
        ?.take(maxCharacters)
        ?.takeIf { it.isNotBlank() }

    // Keeps whole code points only, so the UTF-8 byte budget is never exceeded mid-character.
    private fun truncateUtf8(value: String, maxCharacters: Int, maxBytes: Int): String {
        val limited = value.take(maxCharacters)
        // This fast path returns untrimmed text. Only the byte-by-byte path trims its result.
        if (limited.toByteArray(Charsets.UTF_8).size <= maxBytes) return limited
        val builder = StringBuilder()
        var used = 0
        // The first code point that does not fit ends the text; nothing after it is appended.
        limited.codePoints().forEach { codePoint ->
            val bytes = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
            if (used + bytes <= maxBytes) {
                builder.appendCodePoint(codePoint)
                used += bytes
            } else {
                // Example: "aéb" with maxBytes 2. 'a' uses 1 byte, 'é' needs 2 and would make 3,
                // so used jumps to 2 and 'b' is rejected, leaving "a".
                used = maxBytes
            }
        }
        return builder.toString().trim()
    }
}
