/*
 * Ends video processing after an error by clearing the flag, removing the message with this id and
 * showing a long error toast.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

internal suspend fun MainActivity.videoFailure(e: Exception, messageId: Long) {
    isProcessingVideo = false

    // 移除处理中的消息
    val index = messages.indexOfFirst { it.id == messageId }
    // An unknown id skips the removal, but the toast still shows.
    if (index >= 0) {
        messages.removeAt(index)
        chatAdapter.submitList(messages.toList())
    }

    Toast.makeText(
        this@videoFailure,
        getString(R.string.toast_video_failed, e.message),
        Toast.LENGTH_LONG
    ).show()
}
