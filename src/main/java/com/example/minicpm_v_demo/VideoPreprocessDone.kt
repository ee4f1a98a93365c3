/*
 * Marks video preprocessing as finished by clearing the flag and rewriting the message with the
 * result text and the elapsed seconds.
 */
package com.example.minicpm_v_demo

/**
 * The flag is cleared even when no message matches the id.
 */
internal suspend fun MainActivity.videoPreprocessDone(message: String, elapsedMs: Long, messageId: Long) {
    isProcessingVideo = false

    // 更新消息显示为预处理完成
    val index = messages.indexOfFirst { it.id == messageId }
    if (index >= 0) {
        // Converts milliseconds to fractional seconds, so 2500 ms becomes 2.5.
        val timeInSeconds = elapsedMs / 1000.0
        val currentMsg = messages[index] as ChatMessage.UserMessage
        messages[index] = currentMsg.copy(
            content = getString(R.string.video_preprocessing_done, message, timeInSeconds),
            isProcessing = false  // 清除视频处理状态
        )
        chatAdapter.submitList(messages.toList())
    }
}
