/*
 * Loads the default model into the engine, adding the projector file only when it exists, and
 * records the model's id. On any exception, it logs the error, resets the engine, clears
 * hasAutoLoaded and shows a long toast.
 */
package com.example.minicpm_v_demo

import android.util.Log
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.loadDefaultModel(mmprojFile: File?, ggufDefaultFile: File, defaultModel: ModelInfo) {
    try {
        // A null or nonexistent projector file is passed as a null path.
        val mmprojPath = if (mmprojFile != null && mmprojFile.exists()) mmprojFile.absolutePath else null
        engine.loadModel(ggufDefaultFile.absolutePath, mmprojPath)
        // This runs only when loadModel returns normally, so a failed load keeps the previous
        // loadedModelId.
        loadedModelId = defaultModel.id
    } catch (e: Exception) {
        Log.e(MainActivity.TAG, "Error loading model", e)
        engine.resetToInitialized()
        hasAutoLoaded = false

        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@loadDefaultModel,
                getString(R.string.toast_model_load_failed, e.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
