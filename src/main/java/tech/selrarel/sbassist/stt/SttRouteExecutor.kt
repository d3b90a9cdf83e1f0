/*
 * Runs the recognizer chosen by the route and returns its text, reporting the source through
 * onSource before each attempt. LOCAL falls back to the server only when one was given.
 */
package tech.selrarel.sbassist.stt

import tech.selrarel.sbassist.SttRoute
import tech.selrarel.sbassist.domain.assistant.RecognitionSource

internal fun executeSttRoute(
    route: SttRoute,
    local: () -> String,
    server: (() -> String)?,
    ensureLocal: () -> String,
    onSource: (RecognitionSource) -> Unit,
): String =
    when (route) {
        SttRoute.LOCAL -> {
            onSource(RecognitionSource.DEVICE)
            try {
                local()
            } catch (failure: Throwable) {
                if (server == null) throw failure
                // After a local failure, onSource is called a second time, so the last reported
                // source matches the recognizer that produced the text.
                onSource(RecognitionSource.SECOND_BRAIN_SERVER)
                server()
            }
        }
        SttRoute.SERVER -> {
            // This check comes before onSource, so a missing server reports no source.
            val recognize = server ?: error("server speech recognition unavailable")
            onSource(RecognitionSource.SECOND_BRAIN_SERVER)
            recognize()
        }
        SttRoute.UNAVAILABLE -> {
            onSource(RecognitionSource.DEVICE)
            ensureLocal()
        }
        SttRoute.GOOGLE -> error("unsupported pcm google route")
    }
