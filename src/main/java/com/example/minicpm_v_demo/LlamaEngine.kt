/*
 * Wraps one native inference session and reports each step through a StateFlow. Loading and
 * unloading run on the IO dispatcher, prompts stream tokens as a cold Flow, and image or frame
 * prefills change the state around a blocking native call. The state always returns to ModelReady
 * after a prompt or prefill, even on failure or cancellation. The companion holds the persisted
 * model choice and the per-model directory. It also holds the download path: it keeps a verified
 * finished file, resumes a partial .tmp file, streams the raced winner to disk, checks the MD5 and
 * renames the result into place.
 */
package com.example.minicpm_v_demo

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * The on-device inference engine, shared by the chat and the model manager. It drives the
 * native library ([LlamaNative]) and publishes its [state].
 */
class LlamaEngine private constructor() {
    private val _state = MutableStateFlow<LlamaState>(LlamaState.Uninitialized)
    val state: StateFlow<LlamaState> = _state

    /**
     * Read from the native side, not from state.
     */
    val isModelLoaded get() = LlamaNative.isLoaded()

    /**
     * Both assignments happen during construction, before anything can collect. Because a
     * StateFlow keeps only its latest value, observers start at Initialized.
     */
    init {
        _state.value = LlamaState.Initializing
        _state.value = LlamaState.Initialized
    }

    suspend fun loadModel(path: String, mmprojPath: String?) = withContext(Dispatchers.IO) {
        _state.value = LlamaState.LoadingModel
        try {
            LlamaNative.load(path, mmprojPath)
            _state.value = LlamaState.ModelReady
        } catch (e: Exception) {
            _state.value = LlamaState.Error(e)
            throw e
        }
    }

    suspend fun unloadModel() = withContext(Dispatchers.IO) {
        _state.value = LlamaState.UnloadingModel
        LlamaNative.unload()
        _state.value = LlamaState.Initialized
    }

    fun resetToInitialized() {
        _state.value = LlamaState.Initialized
    }

    fun clearChat() = LlamaNative.clear()

    /** Streams the answer to [message] token by token; stops when the collector is cancelled. */
    fun sendUserPrompt(message: String): Flow<String> = flow {
        // These states change each time the flow is collected, not when sendUserPrompt is called,
        // and the whole body runs on the IO dispatcher through flowOn.
        _state.value = LlamaState.ProcessingUserPrompt
        try {
            val tokens = LlamaNative.prompt(message)
            _state.value = LlamaState.Generating
            // Cancelling the collector also cancels this upstream loop, and the finally block
            // still resets the state to ModelReady.
            for (token in tokens) emit(token)
        } finally {
            _state.value = LlamaState.ModelReady
        }
    }.flowOn(Dispatchers.IO)

    /** Prefills one image; returns how many images the conversation holds. */
    fun prefillImage(bitmap: Bitmap): Int = prefill { LlamaNative.prefillImage(bitmap) }

    /** Prefills one video frame; returns how many frames the conversation holds. */
    fun prefillVideoFrame(frame: Bitmap): Int = prefill { LlamaNative.prefillFrame(frame) }

    /**
     * Used for both images and frames, which both report PrefillingImage. The block runs on the
     * caller's thread, so the chat screen calls it inside Dispatchers.IO.
     */
    private fun prefill(block: () -> Int): Int {
        _state.value = LlamaState.PrefillingImage
        try {
            return block()
        } finally {
            _state.value = LlamaState.ModelReady
        }
    }

    companion object {
        const val TAG = "LlamaEngine"
        private const val PREFS = "model_prefs"
        private const val KEY_SELECTED = "selected_model"

        /**
         * One engine per process, created on first access; with the private constructor this is
         * the only way to get one.
         */
        val instance by lazy { LlamaEngine() }

        data class FileSource(val label: String, val url: URL)

        data class RaceWinner(
            val index: Int,
            val source: String,
            val conn: HttpURLConnection,
            val responseCode: Int,
            val contentLength: Long,
        )

        /**
         * Falls back to the first catalog entry when nothing is stored yet or the stored id
         * matches no model in ModelInfo.ALL.
         */
        fun getSelectedModel(context: Context): ModelInfo {
            val id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SELECTED, null)
            return ModelInfo.ALL.find { it.id == id } ?: ModelInfo.ALL.first()
        }

        fun setSelectedModel(context: Context, model: ModelInfo) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SELECTED, model.id).apply()
        }

        /**
         * Each model gets its own directory under filesDir, for example models/v4 for the model
         * whose id is v4.
         */
        fun modelDirFor(context: Context, model: ModelInfo): String =
            File(context.filesDir, "models/${model.id}").absolutePath

        /** The total after the slash of a Content-Range header ("bytes 0-9/100"), else null. */
        fun parseContentRangeTotal(header: String?): Long? =
            header?.let { Regex("""bytes (\d+-\d+|\*)/(\d+)""").matchEntire(it.trim()) }?.groupValues?.get(2)?.toLongOrNull()

        /**
         * Keeps a finished file whose MD5 matches (or that has no MD5), resumes a `.tmp` with a
         * Range from its length, and else races [sources] for the whole file.
         */
        suspend fun downloadFileMultiSource(
            context: Context,
            dir: File,
            fileName: String,
            sources: List<FileSource>,
            expectedMd5: String?,
            onProgress: (String) -> Unit,
        ) = coroutineScope {
            // A finished target with no expected MD5 is accepted as it is; one whose MD5 differs
            // is deleted so the download below starts over.
            val target = File(dir, fileName)
            if (target.exists()) {
                if (expectedMd5 == null) {
                    onProgress(context.getString(R.string.download_file_ready, fileName))
                    return@coroutineScope
                }
                onProgress(context.getString(R.string.download_verifying_existing, fileName))
                if (md5(target).equals(expectedMd5, ignoreCase = true)) {
                    onProgress(context.getString(R.string.download_file_ready, fileName))
                    return@coroutineScope
                }
                target.delete()
            }
            val tmp = File(dir, "$fileName.tmp")
            // The length of a leftover .tmp is the resume offset: a 3,000,000-byte .tmp continues
            // from byte 3,000,000, and with no .tmp the fetch starts at 0.
            val resumeFrom = if (tmp.exists()) tmp.length() else 0L
            if (resumeFrom > 0) onProgress(context.getString(R.string.download_resuming, fileName, resumeFrom))
            raceDownloadSources(sources, onProgress, context, fileName, tmp, target, expectedMd5, resumeFrom)
        }

        /**
         * Reads the winner's body into [tmpFile] (appended on 206, from the start on 200), checks
         * the MD5 when one is given and renames [tmpFile] to [targetFile].
         */
        suspend fun streamWinnerToDisk(
            context: Context,
            winner: RaceWinner,
            tmpFile: File,
            targetFile: File,
            fileName: String,
            expectedMd5: String?,
            resumeFrom: Long,
            onProgress: (String) -> Unit,
        ) = withContext(Dispatchers.IO) {
            try {
                // With this response code nothing is read, and the existing tmpFile goes straight
                // to the MD5 check and rename below.
                if (winner.responseCode != HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    val append = winner.responseCode == HttpURLConnection.HTTP_PARTIAL
                    // Counting from resumeFrom when appending makes progress show the whole file:
                    // with resumeFrom 1,048,576 and one 65,536-byte read, done/1024 reports 1088.
                    var done = if (append) resumeFrom else 0L
                    winner.conn.inputStream.use { input ->
                        FileOutputStream(tmpFile, append).use { out ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checked before each read, so a cancelled download stops between
                                // chunks and the bytes already written stay in tmpFile for a later
                                // resume.
                                ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                done += n
                                onProgress(context.getString(R.string.download_race_fetching, fileName, winner.source, done / 1024))
                            }
                        }
                    }
                }
            } finally {
                winner.conn.disconnect()
            }
            if (expectedMd5 != null) {
                onProgress(context.getString(R.string.download_verifying_md5, fileName))
                if (!md5(tmpFile).equals(expectedMd5, ignoreCase = true)) {
                    // Deleting the mismatching tmpFile makes the next attempt start from byte 0
                    // instead of resuming bad data.
                    tmpFile.delete()
                    throw IOException(context.getString(R.string.download_md5_failed, fileName))
                }
            }
            if (!tmpFile.renameTo(targetFile)) throw IOException("Cannot rename $tmpFile")
            onProgress(context.getString(R.string.download_file_complete, fileName))
        }

        /**
         * Reads the file in 64 KiB chunks so large model files are never held in memory. Returns
         * 32 lowercase hex characters; callers compare them ignoring case.
         */
        private fun md5(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
