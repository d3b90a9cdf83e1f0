/*
 * Loads the sb_whisper native library when the object is first used and exposes native calls that
 * work on the Long handle returned by nativeInit until nativeFree.
 */
package tech.selrarel.sbassist

/** JNI bindings for on-device speech recognition. */
object WhisperNative {
    init {
        System.loadLibrary("sb_whisper")
    }

    external fun nativeInit(modelPath: String): Long
    external fun nativeTranscribe(
        handle: Long,
        samples: FloatArray,
        threads: Int,
        prompt: String?,
        preview: Boolean,
    ): String

    external fun nativeFree(handle: Long)
    external fun nativeLastConfidence(handle: Long, preview: Boolean): Float
    external fun nativeCancel(handle: Long, preview: Boolean)
}
