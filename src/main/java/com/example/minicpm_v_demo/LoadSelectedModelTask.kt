package com.example.minicpm_v_demo

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body for loading the selected model file via [LlamaEngine]. Extracted
 * from [ModelManagerActivity.loadSelectedModel].
 *
 * On success, posts [ModelLoadedUi]; on failure, posts [ModelLoadFailedUi] after a
 * [LlamaEngine.resetToInitialized] so the engine can accept another load attempt.
 */
internal class LoadSelectedModelTask(
    private val isReload: Boolean,
    private val activity: ModelManagerActivity,
    private val mmprojPath: String?,
    private val modelPath: String,
) {
    suspend fun run() {
        try {
            if (isReload) {
                Log.i(ModelManagerActivity.TAG, "Unloading model for reload...")
                // The unload is inside the try, so a failed unload also ends in the reset and the
                // failure UI.
                activity.engine.unloadModel()
            }

            // A missing mmproj file becomes null, so the model still loads without it instead of
            // failing.
            val mmproj = mmprojPath?.takeIf { File(it).exists() }
            activity.engine.loadModel(modelPath, mmproj)

            withContext(Dispatchers.Main) {
                ModelLoadedUi(activity).run()
            }
        } catch (e: Exception) {
            Log.e(ModelManagerActivity.TAG, "Error loading model", e)
            // The reset comes before the UI re-enables the buttons, so a retry finds the engine
            // able to load again.
            activity.engine.resetToInitialized()
            withContext(Dispatchers.Main) {
                ModelLoadFailedUi(activity, e).run()
            }
        }
    }
}
