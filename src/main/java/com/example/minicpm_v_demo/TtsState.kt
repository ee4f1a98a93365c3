/*
 * Only Error carries data: the exception whose message the collector shows. The other states are
 * singletons, so they compare by identity.
 */
package com.example.minicpm_v_demo

/** States of [TtsEngine], shown by [TtsEngineStateCollector]. */
sealed class TtsState {
    object Uninitialized : TtsState()
    object Initializing : TtsState()
    object LoadingModel : TtsState()
    object Ready : TtsState()
    object Generating : TtsState()
    data class Error(val exception: Exception) : TtsState()
}
