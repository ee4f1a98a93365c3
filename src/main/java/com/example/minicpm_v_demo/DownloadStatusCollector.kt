/*
 * Turns each download status from the controller into changes to the activity's progress bar,
 * buttons and status text, with toasts for completion and failure. While Running, both buttons are
 * disabled. Idle, Completed, Cancelled and Failed each hide the progress bar, re-enable download
 * and let the activity recompute the load button. Completed, Cancelled and Failed then call
 * acknowledge on the controller.
 */
package com.example.minicpm_v_demo

import android.util.Log
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector for the model download status. Mutates the passed [activity]'s UI
 * for each [ModelDownloadController.Status] branch.
 */
internal class DownloadStatusCollector(
    private val activity: ModelManagerActivity,
) : FlowCollector<ModelDownloadController.Status> {
    override suspend fun emit(value: ModelDownloadController.Status) {
        when (value) {
            is ModelDownloadController.Status.Idle -> {
                activity.progressDownload.visibility = View.GONE
                activity.btnDownload.isEnabled = true
                // Idle leaves the status text alone, so the last message set by an earlier branch
                // stays visible.
                activity.updateLoadButtonState()
            }

            is ModelDownloadController.Status.Running -> {
                activity.progressDownload.visibility = View.VISIBLE
                activity.btnDownload.isEnabled = false
                // The load button is switched off directly rather than through
                // updateLoadButtonState, so it stays off for the whole Running phase until a later
                // branch hands control back to that method.
                activity.btnLoadModel.isEnabled = false
                activity.tvModelStatus.text = value.message
            }

            is ModelDownloadController.Status.Completed -> {
                activity.progressDownload.visibility = View.GONE
                activity.tvModelStatus.text = activity.getString(R.string.download_complete_status)
                Toast
                    .makeText(activity, R.string.download_complete_toast, Toast.LENGTH_SHORT)
                    .show()
                activity.btnDownload.isEnabled = true
                activity.updateLoadButtonState()
                // acknowledge is called only after the UI reflects the outcome; Idle and Running
                // never call it.
                ModelDownloadController.acknowledge()
            }

            is ModelDownloadController.Status.Cancelled -> {
                activity.progressDownload.visibility = View.GONE
                activity.tvModelStatus.text =
                    activity.getString(R.string.download_cancelled)
                activity.btnDownload.isEnabled = true
                activity.updateLoadButtonState()
                ModelDownloadController.acknowledge()
            }

            is ModelDownloadController.Status.Failed -> {
                // The same value.message is logged, shown in the status text and shown in the long
                // toast.
                Log.w(
                    ModelManagerActivity.TAG,
                    "Download failed: ${value.message}",
                )
                activity.progressDownload.visibility = View.GONE
                activity.tvModelStatus.text =
                    activity.getString(R.string.download_failed, value.message)
                Toast
                    .makeText(
                        activity,
                        activity.getString(R.string.download_failed, value.message),
                        Toast.LENGTH_LONG,
                    ).show()
                activity.btnDownload.isEnabled = true
                activity.updateLoadButtonState()
                ModelDownloadController.acknowledge()
            }
        }
    }
}
