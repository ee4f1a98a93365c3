// STAND-IN for the native speech model behind TtsEngine, which is not part of this project.
// It checks the two model files (they exist and start with the GGUF magic bytes) and writes a
// real 16-bit mono PCM WAV file: one short tone per character, so its length follows the text.
// A cancel stops it early.
package com.example.minicpm_v_demo

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

internal object TtsNative {
    private const val SAMPLE_RATE = 16000
    private const val SAMPLES_PER_CHAR = SAMPLE_RATE / 10
    @Volatile private var loaded = false
    @Volatile private var cancelled = false

    fun load(baseLmPath: String, acousticPath: String) {
        loaded = false
        listOf(baseLmPath, acousticPath).forEach(LlamaNative::requireGguf)
        loaded = true
    }

    fun cancel() {
        cancelled = true
    }

    /** Writes [text] as speech to [output]; false when no model is loaded or it was cancelled. */
    fun synthesize(text: String, output: File): Boolean {
        if (!loaded) return false
        cancelled = false
        val pcm = ByteArrayOutputStream()
        // Each character becomes a fixed 0.1 s tone of 1600 samples, or 3200 bytes, unlike real
        // speech, whose length follows the sounds spoken.
        for (char in text) {
            if (cancelled) return false
            val frequency = 200.0 + char.code % 64 * 10
            for (i in 0 until SAMPLES_PER_CHAR) {
                val sample = (sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000).toInt()
                pcm.write(sample and 0xff)
                pcm.write(sample shr 8 and 0xff)
            }
            Thread.sleep(2) // the model's time per character
        }
        val data = pcm.toByteArray()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        output.outputStream().use {
            it.write(header.array())
            it.write(data)
        }
        return true
    }
}
