package com.example.minicpm_v_demo

/**
 * Runs on the Main dispatcher after [LoadSelectedModelTask] throws. Surfaces the error
 * in the status textview and re-enables the download/load buttons.
 */
internal class ModelLoadFailedUi(
    private val activity: ModelManagerActivity,
    private val e: Exception,
) {
    fun run() {
        // The error stays in the status view rather than a short toast. A null message shows as
        // null.
        activity.tvModelStatus.text = activity.getString(R.string.toast_load_failed, e.message)
        activity.btnLoadModel.isEnabled = true
        activity.btnDownload.isEnabled = true
        // Runs last so its button state overrides the unconditional enables.
        activity.updateLoadButtonState()
    }
}
