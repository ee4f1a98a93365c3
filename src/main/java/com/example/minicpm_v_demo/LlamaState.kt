/*
 * Steps of the engine's life, published through a StateFlow so only the current step is visible to
 * collectors.
 */
package com.example.minicpm_v_demo

/** States of [LlamaEngine], shown by [EngineStateCollector]. */
sealed class LlamaState {
    object Uninitialized : LlamaState()
    object Initializing : LlamaState()
    object Initialized : LlamaState()
    object LoadingModel : LlamaState()
    object ModelReady : LlamaState()
    object ProcessingSystemPrompt : LlamaState()
    object ProcessingUserPrompt : LlamaState()
    object PrefillingImage : LlamaState()
    object Generating : LlamaState()
    object UnloadingModel : LlamaState()
    /**
     * Carries the exception from a failed model load.
     */
    data class Error(val exception: Exception) : LlamaState()
}
