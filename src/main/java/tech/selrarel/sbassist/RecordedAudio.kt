/*
 * Holds mono 16-bit little-endian PCM and converts it to float samples, to a 44-byte-header WAV,
 * or from a WAV file. Reading walks the RIFF chunk list and keeps the last fmt and data chunks it
 * sees. The format is checked only after the walk. Resampling picks the nearest earlier sample,
 * with no filtering or interpolation.
 */
package tech.selrarel.sbassist

import java.io.ByteArrayOutputStream

/** Mono PCM16 little-endian audio. */
internal data class RecordedAudio(val pcm16le: ByteArray, val sampleRate: Int) {
    init {
        require(sampleRate > 0) { "sampleRate must be positive" }
        require(pcm16le.size % 2 == 0) { "PCM16 data must contain complete samples" }
    }

    /**
     * Each byte pair forms a signed sample scaled by 1/32768, so bytes 00 80 give -1.0 and ff 7f
     * give about 0.99997.
     */
    fun toFloatSamples(): FloatArray = FloatArray(pcm16le.size / 2) { index ->
        val low = pcm16le[index * 2].toInt() and 0xff
        val high = pcm16le[index * 2 + 1].toInt() shl 8
        (high or low).toShort() / 32768f
    }

    fun toWav(): ByteArray {
        val dataLength = pcm16le.size
        val byteRate = sampleRate * 2
        val out = ByteArrayOutputStream(44 + dataLength)
        fun ascii(value: String) = out.write(value.toByteArray(Charsets.US_ASCII))
        fun le32(value: Int) {
            out.write(value and 0xff)
            out.write((value shr 8) and 0xff)
            out.write((value shr 16) and 0xff)
            out.write((value shr 24) and 0xff)
        }
        fun le16(value: Int) {
            out.write(value and 0xff)
            out.write((value shr 8) and 0xff)
        }
        // The RIFF size is 36 plus the data length: the 44-byte header minus the 8-byte RIFF id
        // and size field.
        ascii("RIFF"); le32(36 + dataLength); ascii("WAVE")
        // The fmt fields are size 16, PCM format 1, one channel, the sample rate, the byte rate,
        // block align 2, and 16 bits per sample.
        ascii("fmt "); le32(16); le16(1); le16(1); le32(sampleRate); le32(byteRate); le16(2); le16(16)
        ascii("data"); le32(dataLength); out.write(pcm16le)
        return out.toByteArray()
    }

    companion object {
        /** Parses a mono PCM16 WAV and resamples it to the target rate by nearest earlier sample. */
        fun fromWav(bytes: ByteArray, targetSampleRate: Int): RecordedAudio {
            require(targetSampleRate > 0) { "targetSampleRate must be positive" }
            fun ascii(offset: Int, length: Int): String =
                bytes.copyOfRange(offset, offset + length).toString(Charsets.US_ASCII)

            fun le16(offset: Int): Int =
                (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

            fun le32(offset: Int): Int =
                (bytes[offset].toInt() and 0xff) or
                    ((bytes[offset + 1].toInt() and 0xff) shl 8) or
                    ((bytes[offset + 2].toInt() and 0xff) shl 16) or
                    ((bytes[offset + 3].toInt() and 0xff) shl 24)

            require(bytes.size >= 12) { "WAV header is truncated" }
            require(ascii(0, 4) == "RIFF" && ascii(8, 4) == "WAVE") { "Only RIFF/WAVE is supported" }

            var sourceRate = 0
            var validFormat = false
            var pcm: ByteArray? = null
            var offset = 12

            // The loop stops once fewer than 8 bytes remain for a chunk header, so short trailing
            // bytes are ignored.
            while (offset + 8 <= bytes.size) {
                val chunkId = ascii(offset, 4)
                val chunkSize = le32(offset + 4)
                // The sum is computed as a Long so that a huge declared size cannot overflow Int
                // and slip past the bound. A size with the top bit set reads as negative and is
                // rejected.
                require(chunkSize >= 0 && offset + 8L + chunkSize <= bytes.size) {
                    "WAV chunk is truncated"
                }
                val dataOffset = offset + 8
                when (chunkId) {
                    "fmt " -> {
                        require(chunkSize >= 16) { "WAV fmt chunk is truncated" }
                        val format = le16(dataOffset)
                        val channels = le16(dataOffset + 2)
                        sourceRate = le32(dataOffset + 4)
                        val bits = le16(dataOffset + 14)
                        // Only format 1, one channel, a positive rate and 16 bits pass; the byte
                        // rate and block align are not checked.
                        validFormat = format == 1 && channels == 1 && sourceRate > 0 && bits == 16
                    }
                    "data" -> pcm = bytes.copyOfRange(dataOffset, dataOffset + chunkSize)
                }
                // Chunks are padded to an even size.
                offset += 8 + chunkSize + (chunkSize and 1)
            }

            require(validFormat) { "Only mono PCM16 WAV is supported" }
            val source = pcm ?: throw IllegalArgumentException("WAV data chunk is missing")
            require(source.size % 2 == 0) { "WAV contains an incomplete PCM16 sample" }
            // Matching rates skip resampling.
            if (sourceRate == targetSampleRate) return RecordedAudio(source, sourceRate)

            val sourceSamples = source.size / 2
            // The output length scales by target over source, rounded down: 1000 samples at 44100
            // Hz to 16000 Hz gives 16000000 / 44100 = 362 samples.
            val outputSamples = minOf(
                sourceSamples.toLong() * targetSampleRate / sourceRate,
                Int.MAX_VALUE.toLong(),
            ).toInt()
            val output = ByteArray(outputSamples * 2)
            repeat(outputSamples) { index ->
                val sourceIndex = minOf(
                    index.toLong() * sourceRate / targetSampleRate,
                    (sourceSamples - 1).coerceAtLeast(0).toLong(),
                ).toInt()
                output[index * 2] = source[sourceIndex * 2]
                output[index * 2 + 1] = source[sourceIndex * 2 + 1]
            }
            return RecordedAudio(output, targetSampleRate)
        }
    }
}
