package com.example.minicpm_v_demo

import android.widget.Toast

/**
 * Runs on the Main dispatcher after [LoadSelectedModelTask] has loaded the model.
 * Re-enables buttons and shows the load-complete toast.
 */
internal class ModelLoadedUi(
    private val activity: ModelManagerActivity,
) {
    fun run() {
        activity.btnLoadModel.isEnabled = true
        activity.btnDownload.isEnabled = true
        // Called after the unconditional enables above, so any button state it sets takes
        // precedence.
        activity.updateLoadButtonState()
        Toast.makeText(activity, R.string.toast_model_loaded, Toast.LENGTH_SHORT).show()
    }
}
