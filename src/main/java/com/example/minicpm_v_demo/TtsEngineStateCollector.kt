/*
 * Turns each engine state into settings for the speech screen's generate button, spinner, status
 * text and isGenerating flag, so the activity only has to collect the engine's flow into this
 * object. Generating turns the button into a cancel button, and Ready and Error turn it back. The
 * two loading states only disable the button, and LoadingModel also shows progress. emit touches
 * Android views, so the flow must be collected on the main thread.
 */
package com.example.minicpm_v_demo

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

/**
 * Engine state collector that updates the activity's UI for each state.
 */
class TtsEngineStateCollector(private val activity: TtsActivity) : FlowCollector<TtsState> {

    override suspend fun emit(value: TtsState) {
        when (value) {
            is TtsState.Uninitialized,
            is TtsState.Initializing -> {
                // Only the button changes; spinner and status keep their previous visibility.
                activity.btnGenerate.isEnabled = false
            }
            is TtsState.LoadingModel -> {
                activity.btnGenerate.isEnabled = false
                activity.progressGenerate.visibility = View.VISIBLE
                activity.tvStatus.visibility = View.VISIBLE
                // This status text stays visible until Ready or Error replaces or hides it.
                activity.tvStatus.setText(R.string.tts_loading_model)
            }
            is TtsState.Ready -> {
                // isGenerating is set only in Ready, Generating and Error; loading states leave it
                // unchanged.
                activity.isGenerating = false
                activity.btnGenerate.isEnabled = true
                activity.btnGenerate.setText(R.string.tts_generate)
                activity.progressGenerate.visibility = View.GONE
                // Ready hides both the spinner and the status, so no loading or generating text is
                // left behind after a finished or cancelled synthesis.
                activity.tvStatus.visibility = View.GONE
            }
            is TtsState.Generating -> {
                activity.isGenerating = true
                // Stays enabled while generating because the button now acts as cancel.
                activity.btnGenerate.isEnabled = true
                activity.btnGenerate.setText(R.string.tts_cancel)
                activity.progressGenerate.visibility = View.VISIBLE
                activity.tvStatus.visibility = View.VISIBLE
                activity.tvStatus.setText(R.string.tts_generating)
            }
            is TtsState.Error -> {
                activity.isGenerating = false
                // Enabled with the generate label so the user can try again right after a failure.
                activity.btnGenerate.isEnabled = true
                activity.btnGenerate.setText(R.string.tts_generate)
                activity.progressGenerate.visibility = View.GONE
                // Unlike Ready, the status stays visible here so the failure text remains on
                // screen.
                activity.tvStatus.visibility = View.VISIBLE
                // A null exception message is formatted into the text as "null".
                activity.tvStatus.text = activity.getString(R.string.tts_error, value.exception.message)
            }
        }
    }
}
