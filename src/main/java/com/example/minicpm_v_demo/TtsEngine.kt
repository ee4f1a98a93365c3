/*
 * Wraps the native speech model in a state flow. loadModel moves the state through LoadingModel to
 * Ready or Error. generate sets Generating and always returns to Ready, whether synthesis
 * succeeds, returns false or throws. cancel goes straight to TtsNative and leaves the state alone.
 */
package com.example.minicpm_v_demo

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Text to speech with the speech model of the catalog, through its native part [TtsNative]. */
class TtsEngine(private val context: Context) {
    private val _state = MutableStateFlow<TtsState>(TtsState.Uninitialized)
    val state: StateFlow<TtsState> = _state

    /** Loads the speech model's two files from its model dir; false when that fails. */
    fun loadModel(): Boolean {
        _state.value = TtsState.LoadingModel
        // Takes the first speech model in the catalog; the destructuring reads the first two of
        // its local files, base LM first, then acoustic.
        val (baseLm, acoustic) = ModelInfo.ALL.first { it.isTts }.localFiles(context)
        return try {
            TtsNative.load(baseLm.path, acoustic.path)
            _state.value = TtsState.Ready
            true
        } catch (e: Exception) {
            _state.value = TtsState.Error(e)
            false
        }
    }

    /** Writes the speech for [text] to [output] as a WAV file; false when it did not. */
    fun generate(text: String, output: File): Boolean {
        _state.value = TtsState.Generating
        try {
            return TtsNative.synthesize(text, output)
        } finally {
            // Ready also follows a false result or an exception, so the collector always turns the
            // cancel button back into generate.
            _state.value = TtsState.Ready
        }
    }

    fun cancel() = TtsNative.cancel()
}
