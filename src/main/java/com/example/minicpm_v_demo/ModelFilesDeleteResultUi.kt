package com.example.minicpm_v_demo

import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * UI post-back after file deletion completes (load button state, status text, toast).
 * Extracted from [ModelManagerActivity.deleteModelFiles].
 */
internal class ModelFilesDeleteResultUi(
    private val activity: ModelManagerActivity,
    private val deleted: Ref.BooleanRef,
) {
    fun run() {
        activity.updateLoadButtonState()
        // deleted is a shared Ref filled in by the deletion code. False means nothing was found to
        // delete, not an error, so only a toast is shown.
        if (deleted.element) {
            activity.tvModelStatus.text = activity.getString(R.string.model_files_deleted)
            Toast.makeText(activity, R.string.model_files_deleted, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, R.string.toast_no_files_to_delete, Toast.LENGTH_SHORT).show()
        }
    }
}
