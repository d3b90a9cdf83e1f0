package tech.selrarel.sbassist.adapters.outbound

/** Exposes only the exception class plus fixed prefix, never provider messages. */
internal fun contentFreeCode(prefix: String, error: Throwable): String =
    "${prefix}_${error::class.java.simpleName.replace(Regex("[^A-Za-z0-9]+"), "_").lowercase().take(60)}"
