/*
 * Entries of the chat list, each with an id the adapter diffs by; the welcome card has the fixed
 * id 0, and the chat screen numbers messages from 1.
 */
package com.example.minicpm_v_demo

import android.graphics.Bitmap

/** An entry of the chat list. */
sealed class ChatMessage {
    abstract val id: Long

    data class UserMessage(
        override val id: Long,
        val content: String,
        val image: Bitmap? = null,
        val isProcessing: Boolean = false,
    ) : ChatMessage()

    data class AiMessage(override val id: Long, val content: String) : ChatMessage()

    object WelcomeCard : ChatMessage() {
        override val id = 0L
    }
}
