package com.example.minicpm_v_demo

/**
 * Start observing engine state, then load the TTS models.
 */
internal fun TtsActivity.startEngineObservation() {
    // Observing starts first so state changes during model loading are not missed.
    observeEngineState()
    loadTtsModels()
}
