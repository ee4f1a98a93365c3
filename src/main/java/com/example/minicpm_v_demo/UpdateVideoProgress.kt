/*
 * Rewrites a message's text with the video processing status and frame counts, then resubmits the
 * list.
 */
package com.example.minicpm_v_demo

internal suspend fun MainActivity.updateVideoProgress(status: String, preprocessedFrames: Int, totalFrames: Int, messageId: Long) {
    // 找到并替换消息，触发 ListAdapter 的 DiffUtil
    val index = messages.indexOfFirst { it.id == messageId }
    // If no message has this id, nothing changes.
    if (index >= 0) {
        // The matching message must be a UserMessage, or the cast throws.
        val currentMsg = messages[index] as ChatMessage.UserMessage
        messages[index] = currentMsg.copy(
            content = getString(R.string.video_processing_progress, status, preprocessedFrames, totalFrames)
        )
        chatAdapter.submitList(messages.toList())
    }
}
