package com.example.minicpm_v_demo

import android.widget.Toast

/**
 * UI post-back after an exception during file deletion. Extracted from
 * [ModelManagerActivity.deleteModelFiles].
 */
internal class ModelFilesDeleteErrorUi(
    private val activity: ModelManagerActivity,
    private val e: Exception,
) {
    fun run() {
        // A null exception message is formatted into the string as the text null.
        Toast
            .makeText(
                activity,
                activity.getString(R.string.toast_delete_failed, e.message),
                Toast.LENGTH_SHORT,
            ).show()
    }
}
