/*
 * Reports an image failure in a short toast that includes the exception's message.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

internal suspend fun MainActivity.handleImageFailure(e: Exception) {
    Toast.makeText(
        this@handleImageFailure,
        getString(R.string.toast_image_failed, e.message),
        Toast.LENGTH_SHORT
    ).show()
}
