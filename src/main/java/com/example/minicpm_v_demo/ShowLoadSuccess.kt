/*
 * After a model loads, refreshes the load button and shows a short toast with the model's display
 * name.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

suspend fun showLoadSuccess(activity: ModelManagerActivity, model: ModelInfo) = with(activity) {
    updateLoadButtonState()
    Toast.makeText(
        this,
        getString(R.string.toast_load_success, model.displayName),
        Toast.LENGTH_SHORT
    ).show()
}
