/*
 * Runs the chat screen. Every change to messages is followed by submitting a fresh copy to the
 * adapter. Text goes to the engine as a streamed prompt whose tokens rewrite the pending answer
 * bubble. Picked images and video frames are decoded and prefilled on the IO dispatcher. onResume
 * auto-loads the selected model once per activity, and the clear button cancels any generation
 * before clearing the native chat.
 */
package com.example.minicpm_v_demo

import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chat screen, the launcher. */
class MainActivity : AppCompatActivity() {
    companion object {
        const val TAG = "MainActivity"
        /**
         * Upper bound on the frames sampled from one video, at one frame per second of its length.
         */
        private const val MAX_VIDEO_FRAMES = 16
    }

    internal val engine = LlamaEngine.instance
    internal val messages = mutableListOf<ChatMessage>(ChatMessage.WelcomeCard)
    internal val chatAdapter = ChatAdapter { sendMessage(it) }
    internal var loadedModelId: String? = null
    internal var hasAutoLoaded = false
    internal var isProcessingVideo = false

    private lateinit var etInput: EditText
    private lateinit var btnStopGenerating: View
    private var generationJob: Job? = null
    /**
     * Starts at 1 so no message shares the welcome card's id 0, which the adapter's diff would
     * treat as the same row.
     */
    private var nextMessageId = 1L

    private val pickMedia = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onMediaPicked(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        etInput = findViewById(R.id.et_input)
        btnStopGenerating = findViewById(R.id.btn_stop_generating)
        findViewById<RecyclerView>(R.id.recycler_chat).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = chatAdapter
        }
        // A copy is submitted each time because ListAdapter ignores a list that is the same
        // instance as its current one, so later edits to messages would never be diffed.
        chatAdapter.submitList(messages.toList())
        findViewById<View>(R.id.btn_send).setOnClickListener { sendMessage(etInput.text.toString()) }
        btnStopGenerating.setOnClickListener { generationJob?.cancel() }
        findViewById<View>(R.id.btn_image).setOnClickListener { pickMedia.launch(arrayOf("image/*", "video/*")) }
        findViewById<View>(R.id.btn_clear_chat).setOnClickListener { clearChat() }
        findViewById<View>(R.id.btn_model_manager).setOnClickListener {
            startActivity(Intent(this, ModelManagerActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        val model = LlamaEngine.getSelectedModel(this)
        val files = model.localFiles(this)
        // Loads at most once per activity instance, and only a non-speech model whose files all
        // exist while nothing is loaded. files[0] is the GGUF, and files.getOrNull(1) is the
        // mmproj, which is null for a text-only model.
        if (!model.isTts && files.all { it.exists() } && !engine.isModelLoaded && !hasAutoLoaded) {
            hasAutoLoaded = true
            lifecycleScope.launch(Dispatchers.IO) { loadDefaultModel(files.getOrNull(1), files[0], model) }
        }
    }

    internal fun clearChatUI() {
        messages.clear()
        messages.add(ChatMessage.WelcomeCard)
        chatAdapter.submitList(messages.toList())
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    private fun addMessage(message: ChatMessage) {
        messages.add(message)
        chatAdapter.submitList(messages.toList())
    }

    private fun sendMessage(text: String) {
        when {
            // toast returns Unit, so each branch both shows its message and leaves the method.
            text.isBlank() -> return toast(R.string.toast_empty_input)
            !engine.isModelLoaded -> return toast(R.string.toast_load_model_first)
            isProcessingVideo -> return toast(R.string.toast_wait_video)
        }
        etInput.text.clear()
        addMessage(ChatMessage.UserMessage(nextMessageId++, text))
        // The answer's id is reserved before the job starts so the streaming loop can find its
        // bubble again.
        val answerId = nextMessageId++
        addMessage(ChatMessage.AiMessage(answerId, ""))
        btnStopGenerating.visibility = View.VISIBLE
        generationJob = lifecycleScope.launch {
            val answer = StringBuilder()
            try {
                engine.sendUserPrompt(text).collect { token ->
                    answer.append(token)
                    // Looked up by id on every token because the list can change meanwhile; after
                    // a clear the bubble is gone and later tokens are dropped.
                    val index = messages.indexOfFirst { it.id == answerId }
                    if (index >= 0) {
                        messages[index] = ChatMessage.AiMessage(answerId, answer.toString())
                        chatAdapter.submitList(messages.toList())
                    }
                }
            } finally {
                // Runs on completion, failure or the stop button's cancel, so the stop button
                // never stays visible.
                btnStopGenerating.visibility = View.GONE
            }
        }
    }

    private fun onMediaPicked(uri: Uri) {
        // The resolver's type comes first, with the URL extension as a fallback. Anything not
        // reported as video, including an unknown type, takes the image path.
        val type = contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
        if (type?.startsWith("video/") == true) addVideo(uri) else addImage(uri)
    }

    private fun addImage(uri: Uri) = lifecycleScope.launch {
        try {
            val bitmap = withContext(Dispatchers.IO) {
                val bytes = try {
                    contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                } catch (e: Exception) {
                    throw IOException(getString(R.string.error_read_image), e)
                }
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IOException(getString(R.string.error_decode_image))
                // Prefilled before the bubble is added, so a bubble appears only for an image the
                // engine accepted.
                engine.prefillImage(decoded)
                decoded
            }
            addMessage(ChatMessage.UserMessage(nextMessageId++, "", bitmap))
        } catch (e: Exception) {
            handleImageFailure(e)
        }
    }

    private fun addVideo(uri: Uri) {
        if (!LlamaEngine.getSelectedModel(this).supportsVideo) return toast(R.string.video_only_v46)
        val messageId = nextMessageId++
        isProcessingVideo = true
        addMessage(ChatMessage.UserMessage(messageId, getString(R.string.video_label), isProcessing = true))
        lifecycleScope.launch {
            val start = SystemClock.elapsedRealtime()
            try {
                val summary = withContext(Dispatchers.IO) {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(this@MainActivity, uri)
                        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                        // One frame per whole second, clamped to 1..16: a 10,000 ms clip gives 10
                        // frames, a 40 s clip gives 16, and an unknown or sub-second duration
                        // gives 1.
                        val total = (durationMs / 1000).toInt().coerceIn(1, MAX_VIDEO_FRAMES)
                        var prefilled = 0
                        for (i in 0 until total) {
                            // getFrameAtTime takes microseconds, hence the extra factor of 1000;
                            // for 10,000 ms and 10 frames the samples fall at 0 s, 1 s, up to 9 s.
                            // Frames that cannot be extracted are skipped and not counted.
                            val frame = retriever.getFrameAtTime(durationMs * 1000 * i / total) ?: continue
                            engine.prefillVideoFrame(frame)
                            prefilled++
                            withContext(Dispatchers.Main) {
                                updateVideoProgress(getString(R.string.status_prefilling_image), prefilled, total, messageId)
                            }
                        }
                        // The video fails as a whole only when no frame at all was prefilled.
                        if (prefilled == 0) throw IOException(getString(R.string.error_decode_image))
                        getString(R.string.video_frame_info, prefilled, durationMs / 1000.0)
                    } finally {
                        retriever.release()
                    }
                }
                videoPreprocessDone(summary, SystemClock.elapsedRealtime() - start, messageId)
            } catch (e: Exception) {
                videoFailure(e, messageId)
            }
        }
    }

    private fun clearChat() {
        // Cancelled first so the running answer stops before the native chat is cleared.
        generationJob?.cancel()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { engine.clearChat() }
                clearChatSuccess()
            } catch (e: Exception) {
                clearChatFailure(e)
            }
        }
    }
}
