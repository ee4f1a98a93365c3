/*
 * Maps each LlamaState from a flow onto the model manager screen. Every state writes a status
 * string into tvModelStatus, and some states also toggle the load and download buttons. emit
 * writes views directly, so the flow must be collected on the thread that owns them.
 */
package com.example.minicpm_v_demo

import kotlinx.coroutines.flow.FlowCollector

class EngineStateCollector(private val activity: ModelManagerActivity) : FlowCollector<LlamaState> {
    override suspend fun emit(value: LlamaState) {
        when (value) {
            is LlamaState.Uninitialized -> activity.tvModelStatus.text = activity.getString(R.string.status_uninitialized)
            is LlamaState.Initializing -> activity.tvModelStatus.text = activity.getString(R.string.status_initializing)
            is LlamaState.Initialized -> {
                activity.tvModelStatus.text = activity.getString(R.string.status_initialized)
                activity.updateLoadButtonState()
            }
            is LlamaState.LoadingModel -> {
                activity.tvModelStatus.text = activity.getString(R.string.status_loading)
                // While a model loads, both buttons stay disabled, so no second load or download
                // can start until ModelReady or Error turns them back on.
                activity.btnLoadModel.isEnabled = false
                activity.btnDownload.isEnabled = false
            }
            is LlamaState.ModelReady -> {
                activity.tvModelStatus.text = activity.getString(R.string.status_ready)
                activity.btnLoadModel.isEnabled = true
                activity.btnDownload.isEnabled = true
                // updateLoadButtonState runs after both buttons are enabled, so whatever it sets
                // for the load button is what remains.
                activity.updateLoadButtonState()
            }
            is LlamaState.ProcessingSystemPrompt,
            is LlamaState.ProcessingUserPrompt -> activity.tvModelStatus.text = activity.getString(R.string.status_generating)
            is LlamaState.PrefillingImage -> activity.tvModelStatus.text = activity.getString(R.string.status_prefilling_image)
            is LlamaState.Generating -> activity.tvModelStatus.text = activity.getString(R.string.status_generating)
            is LlamaState.UnloadingModel -> activity.tvModelStatus.text = activity.getString(R.string.status_unloading)
            is LlamaState.Error -> {
                activity.tvModelStatus.text = activity.getString(R.string.status_error, value.exception.message)
                // Unlike ModelReady, Error re-enables both buttons without calling
                // updateLoadButtonState.
                activity.btnLoadModel.isEnabled = true
                activity.btnDownload.isEnabled = true
            }
        }
    }
}
