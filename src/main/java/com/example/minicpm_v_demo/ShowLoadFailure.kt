/*
 * Shows a failed model load's message in the status text, then refreshes the load button.
 */
package com.example.minicpm_v_demo

suspend fun showLoadFailure(activity: ModelManagerActivity, e: Exception) = with(activity) {
    tvModelStatus.text = getString(R.string.toast_load_failed, e.message)
    updateLoadButtonState()
}
