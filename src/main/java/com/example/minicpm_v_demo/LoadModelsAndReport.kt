/*
 * Loads the engine model inside a coroutine, then switches to the main thread to report whether
 * loading succeeded.
 */
package com.example.minicpm_v_demo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Actual model loading (in coroutine).
 */
internal suspend fun TtsActivity.loadModelsAndReport() {
    val ok = engine.loadModel()
    withContext(Dispatchers.Main) {
        showModelLoadResult(ok)
    }
}
