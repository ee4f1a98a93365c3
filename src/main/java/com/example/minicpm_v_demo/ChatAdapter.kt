/*
 * Renders the chat list from immutable copies of the screen's message list. DiffUtil matches rows
 * by id and redraws a row when its data-class value changes. The view type is the layout resource
 * itself, so onCreateViewHolder can inflate it directly. Only the welcome card gets listeners.
 */
package com.example.minicpm_v_demo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.minicpm_v_demo.databinding.ItemWelcomeCardBinding

/** The chat list: user bubbles, AI bubbles and the welcome card, whose suggestions go to [onSuggestion]. */
class ChatAdapter(private val onSuggestion: (String) -> Unit) :
    ListAdapter<ChatMessage, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<ChatMessage>() {
        /**
         * Ids identify a row across lists. A streamed answer that is replaced by a longer copy
         * under the same id is therefore updated in place rather than removed and reinserted.
         */
        override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage) = oldItem == newItem
    }) {

    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is ChatMessage.UserMessage -> R.layout.item_user_message
        is ChatMessage.AiMessage -> R.layout.item_ai_message
        is ChatMessage.WelcomeCard -> R.layout.item_welcome_card
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Plain holders are enough for the bubbles because onBindViewHolder looks their views up
        // by id on every bind.
        if (viewType != R.layout.item_welcome_card) {
            return object : RecyclerView.ViewHolder(inflater.inflate(viewType, parent, false)) {}
        }
        val binding = ItemWelcomeCardBinding.inflate(inflater, parent, false)
        // The suggestion listeners are wired once here because the card has no per-item data to
        // bind.
        binding.btnSuggestion1.setOnClickListener { onSuggestion(parent.context.getString(R.string.suggestion_1_text)) }
        binding.btnSuggestion2.setOnClickListener { onSuggestion(parent.context.getString(R.string.suggestion_2_text)) }
        return object : RecyclerView.ViewHolder(binding.root) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val message = getItem(position)) {
            is ChatMessage.UserMessage -> {
                view.findViewById<TextView>(R.id.tv_user_text).text = message.content
                // Visibility is set both ways on every bind because holders are recycled;
                // otherwise a bubble that once showed an image would keep showing it.
                view.findViewById<View>(R.id.fl_user_image_container).visibility =
                    if (message.image != null) View.VISIBLE else View.GONE
                view.findViewById<ImageView>(R.id.iv_user_image).setImageBitmap(message.image)
                view.findViewById<View>(R.id.progress_image).visibility =
                    if (message.isProcessing) View.VISIBLE else View.GONE
            }
            is ChatMessage.AiMessage -> view.findViewById<TextView>(R.id.tv_ai_text).text = message.content
            is ChatMessage.WelcomeCard -> Unit
        }
    }
}
