/*
 * Sends authenticated multipart POST requests to a server whose base URL and credentials come from
 * the session: a WAV recording for transcription, or an image for upload. Both public calls follow
 * the same path. open() builds the connection with the auth headers, a hand-built multipart body
 * is written in fixed-length streaming mode, and the status code is checked. A 401 becomes
 * PairingRevoked, any other non-200 becomes SbError with a classified kind, and the JSON body is
 * read. The calls block on network I/O, and once the request body is sent the connection is
 * disconnected in a finally block.
 */
package tech.selrarel.sbassist

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import tech.selrarel.sbassist.auth.MobileBearerAuthentication
import tech.selrarel.sbassist.auth.MobileSession

/** Klient mot SBOT — autentiserad multipart-POST för transkribering och filuppladdning. */
class SbClient(private val session: MobileSession) {

    /**
     * Built once per client from the session's credentials; its headers are added to every
     * connection in open().
     */
    private val auth = MobileBearerAuthentication(session.credentials)
    private val base = session.baseUrl

    /** Skicka en inspelad WAV till SBOTs /api/transcribe. blockerande — kör off main. */
    fun transcribe(wav: ByteArray, profile: String = "dictation"): String {
        // Only these two profile names pass; anything else throws IllegalArgumentException before
        // any network call.
        require(profile == "dictation" || profile == "confirmation")
        val conn = transcribeRequest(wav, profile)
        try {
            // 401 is checked before classification, so it surfaces as PairingRevoked rather than
            // SbError.
            if (conn.responseCode == 401) throw revokedIdentityError()
            if (conn.responseCode != 200) throw SbError(
                classifyHttpStatus(conn.responseCode),
                "Transkribering misslyckades (HTTP ${conn.responseCode})",
            )
            val body = conn.inputStream.bufferedReader().readText()
            // A body without a text field gives an empty result rather than an error.
            return JSONObject(body).optString("text").trim()
        } finally {
            conn.disconnect()
        }
    }

    private fun transcribeRequest(wav: ByteArray, profile: String): HttpURLConnection {
        // The boundary embeds the current nanoTime so that it is unlikely to collide with bytes
        // inside the WAV payload.
        val boundary = "----sbassist${System.nanoTime()}"
        val conn = open("POST", "/api/transcribe")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // These override the 30 s read timeout set in open(), allowing two minutes for
        // transcription.
        conn.connectTimeout = 10_000; conn.readTimeout = 120_000
        conn.doOutput = true
        val pre = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"profile\"\r\n\r\n" +
            "$profile\r\n" +
            "--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"audio\"; filename=\"rec.wav\"\r\n" +
            "Content-Type: audio/wav\r\n\r\n").toByteArray()
        val post = "\r\n--$boundary--\r\n".toByteArray()
        // The declared length must equal the bytes actually written; a boundary of n characters
        // makes post n + 8 bytes, which is added to pre and the WAV size.
        conn.setFixedLengthStreamingMode(pre.size + wav.size + post.size)
        conn.outputStream.use { it.write(pre); it.write(wav); it.write(post) }
        return conn
    }

    /** Ladda upp en bild till SBOT; returnerar serverns filsökväg ur svaret. */
    fun uploadFile(bytes: ByteArray, filename: String, mimeType: String): String {
        // The size limit is 15 × 1024 × 1024 = 15,728,640 bytes, and empty input is rejected too.
        require(bytes.isNotEmpty() && bytes.size <= MAX_UPLOAD_BYTES)
        // The whitelist keeps quotes and line breaks out of the filename header written below.
        require(filename.matches(Regex("[A-Za-z0-9._-]{1,80}")))
        require(mimeType in SUPPORTED_IMAGE_TYPES)
        val boundary = "----sbassist-file-${System.nanoTime()}"
        val conn = open("POST", "/api/files")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.doOutput = true
        val pre = buildString {
            append("--$boundary\r\n")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n")
            append("Content-Type: $mimeType\r\n\r\n")
        }.toByteArray()
        val post = "\r\n--$boundary--\r\n".toByteArray()
        conn.setFixedLengthStreamingMode(pre.size + bytes.size + post.size)
        try {
            conn.outputStream.use { output ->
                output.write(pre)
                output.write(bytes)
                output.write(post)
            }
            if (conn.responseCode == 401) throw revokedIdentityError()
            if (conn.responseCode != 200) throw SbError(
                classifyHttpStatus(conn.responseCode),
                "Bilduppladdning misslyckades (HTTP ${conn.responseCode})",
            )
            val body = conn.inputStream.bufferedReader().readText()
            // getString throws a JSONException if the response lacks a path field.
            return JSONObject(body).getString("path")
        } finally {
            conn.disconnect()
        }
    }

    private fun open(method: String, path: String): HttpURLConnection {
        // Trimming trailing slashes from the base avoids a double slash, since both paths used
        // here start with one.
        val conn = (URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection)
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        auth.headers().forEach { (name, value) -> conn.setRequestProperty(name, value) }
        return conn
    }

    private fun revokedIdentityError(): PairingRevoked {
        return PairingRevoked()
    }

    /** Fel med en klassificerad kind. */
    class SbError(val kind: ErrorKind, message: String) : Exception(message)

    enum class ErrorKind {
        ENTITLEMENT,   // 403
        QUOTA,         // 429
        TIMEOUT,       // 504 / 408
        NETWORK,
        SERVER,        // övriga statuskoder
    }

    /** Kastas vid HTTP 401: telefonens parkoppling är återkallad. */
    class PairingRevoked : Exception(
        "Telefonens parkoppling har återkallats — parkoppla igen i inställningarna."
    )

    companion object {
        const val CLIENT_ID = "sb-assist-voice"
        private const val MAX_UPLOAD_BYTES = 15 * 1024 * 1024
        private val SUPPORTED_IMAGE_TYPES = setOf(
            "image/png",
            "image/jpeg",
            "image/webp",
            "image/heic",
            "image/heif",
        )

        /**
         * For example, 408 and 504 map to TIMEOUT and 500 falls through to SERVER; 401 never
         * reaches here because both callers handle it first.
         */
        fun classifyHttpStatus(code: Int): ErrorKind = when (code) {
            403 -> ErrorKind.ENTITLEMENT
            429 -> ErrorKind.QUOTA
            408, 504 -> ErrorKind.TIMEOUT
            else -> ErrorKind.SERVER
        }
    }
}
