// STAND-IN for the native inference library (llama.cpp through JNI on a phone), which is not
// part of this project. It checks the model files as the library would (they exist and start
// with the GGUF magic bytes), answers a prompt by streaming the prompt's own words back one by
// one, and counts the images and video frames it is given.
package com.example.minicpm_v_demo

import android.graphics.Bitmap
import java.io.File
import java.io.IOException

internal object LlamaNative {
    private val GGUF_MAGIC = "GGUF".toByteArray()
    @Volatile private var modelPath: String? = null
    private var images = 0
    private var frames = 0

    fun isLoaded() = modelPath != null

    /** Throws unless [path] is a file that starts with the GGUF magic bytes. */
    fun requireGguf(path: String) {
        val file = File(path)
        if (!file.isFile) throw IOException("Model file not found: $file")
        // Only the first four bytes are checked; a real GGUF loader also parses the header and
        // tensor data, so these tiny test files would fail there.
        val magic = file.inputStream().use { it.readNBytes(4) }
        if (!magic.contentEquals(GGUF_MAGIC)) throw IOException("Not a GGUF file: $file")
    }

    @Synchronized
    fun load(path: String, mmprojPath: String?) {
        listOfNotNull(path, mmprojPath).forEach(::requireGguf)
        modelPath = path
        clear()
    }

    @Synchronized
    fun unload() {
        modelPath = null
        clear()
    }

    @Synchronized
    fun clear() {
        images = 0
        frames = 0
    }

    @Synchronized
    fun prefillImage(bitmap: Bitmap): Int {
        check(isLoaded()) { "No model loaded" }
        return ++images
    }

    @Synchronized
    fun prefillFrame(frame: Bitmap): Int {
        check(isLoaded()) { "No model loaded" }
        return ++frames
    }

    /** The answer's tokens: the prompt's words, after what the conversation holds. */
    @Synchronized
    fun prompt(text: String): List<String> {
        check(isLoaded()) { "No model loaded" }
        val seen = if (images + frames > 0) "[$images images, $frames frames] " else ""
        return (seen + "You said: " + text.trim()).split(Regex("\\s+")).map { "$it " }
    }
}
