/*
 * Shows a short toast saying clearing the chat failed, with the exception's message.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

internal suspend fun MainActivity.clearChatFailure(e: Exception) {
    Toast.makeText(
        this@clearChatFailure,
        getString(R.string.toast_clear_chat_failed, e.message),
        Toast.LENGTH_SHORT
    ).show()
}
