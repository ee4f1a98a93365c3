/*
 * Resets the chat display through clearChatUI, then confirms with a short toast.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

internal suspend fun MainActivity.clearChatSuccess() {
    // 更新 UI
    clearChatUI()

    Toast.makeText(
        this@clearChatSuccess,
        R.string.clear_chat_toast,
        Toast.LENGTH_SHORT
    ).show()
}
