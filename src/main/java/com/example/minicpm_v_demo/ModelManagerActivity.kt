/*
 * Manages the model catalog: tapping a card stores it as the selected model, and the buttons
 * download, load or delete that selection's files. Engine state and download status are collected
 * for the activity's lifetime and handed to collector classes. The load button is re-enabled from
 * the files on disk and the download status. Loading and deletion run off the main thread.
 */
package com.example.minicpm_v_demo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists the models; downloads, loads and deletes the selected one. */
class ModelManagerActivity : AppCompatActivity() {
    companion object {
        const val TAG = "ModelManagerActivity"
    }

    internal val engine = LlamaEngine.instance
    internal lateinit var tvModelStatus: TextView
    internal lateinit var btnDownload: Button
    internal lateinit var btnLoadModel: Button
    internal lateinit var progressDownload: ProgressBar
    private val modelAdapter = ModelAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_model_manager)
        tvModelStatus = findViewById(R.id.tv_model_status)
        btnDownload = findViewById(R.id.btn_download)
        btnLoadModel = findViewById(R.id.btn_load_model)
        progressDownload = findViewById(R.id.progress_download)
        findViewById<RecyclerView>(R.id.recycler_models).apply {
            layoutManager = LinearLayoutManager(this@ModelManagerActivity)
            adapter = modelAdapter
        }
        btnDownload.setOnClickListener { ModelDownloadController.start(this) }
        btnLoadModel.setOnClickListener { loadSelectedModel() }
        findViewById<View>(R.id.btn_delete_model).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.delete_dialog_title)
                .setMessage(R.string.delete_dialog_message)
                .setPositiveButton(R.string.delete) { _, _ -> deleteModelFiles() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        // Each collector needs its own coroutine because collect on a StateFlow never returns.
        lifecycleScope.launch { engine.state.collect(EngineStateCollector(this@ModelManagerActivity)) }
        lifecycleScope.launch { ModelDownloadController.status.collect(DownloadStatusCollector(this@ModelManagerActivity)) }
    }

    private fun selectedFiles() = LlamaEngine.getSelectedModel(this).localFiles(this)

    /** Load is enabled only when the selected model's files are there and no download runs. */
    internal fun updateLoadButtonState() {
        // Reads the current status value, so a running download keeps Load disabled even when the
        // files from an earlier download exist.
        btnLoadModel.isEnabled = selectedFiles().all { it.exists() } &&
            ModelDownloadController.status.value !is ModelDownloadController.Status.Running
        btnLoadModel.setText(if (engine.isModelLoaded) R.string.reload_model else R.string.load_model)
    }

    internal fun loadSelectedModel() {
        val model = LlamaEngine.getSelectedModel(this)
        // Speech models are not loaded into the chat engine; the TTS screen loads them itself.
        if (model.isTts) {
            startActivity(Intent(this, TtsActivity::class.java))
            return
        }
        val files = model.localFiles(this)
        // isModelLoaded is read now, at click time, and handed to the task together with the
        // mmproj path (null for a text-only model) and the GGUF path.
        val task = LoadSelectedModelTask(engine.isModelLoaded, this, files.getOrNull(1)?.absolutePath, files[0].absolutePath)
        lifecycleScope.launch(Dispatchers.IO) { task.run() }
    }

    internal fun deleteModelFiles() {
        // Each file's .tmp partner is removed too, so a later download starts from byte 0 instead
        // of resuming.
        val files = selectedFiles().flatMap { listOf(it, File("${it.path}.tmp")) }
        lifecycleScope.launch {
            try {
                // A mutable holder the IO block can set; it ends up true when at least one file
                // was actually deleted, and false when nothing existed.
                val deleted = Ref.BooleanRef()
                withContext(Dispatchers.IO) {
                    for (file in files) if (file.exists() && file.delete()) deleted.element = true
                }
                ModelFilesDeleteResultUi(this@ModelManagerActivity, deleted).run()
            } catch (e: Exception) {
                ModelFilesDeleteErrorUi(this@ModelManagerActivity, e).run()
            }
        }
    }

    private inner class ModelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = ModelInfo.ALL.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_model_card, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val model = ModelInfo.ALL[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.tv_model_name).text = model.displayName
            view.findViewById<TextView>(R.id.tv_model_desc).setText(model.descriptionRes)
            view.findViewById<View>(R.id.iv_selected).visibility =
                if (model == LlamaEngine.getSelectedModel(this@ModelManagerActivity)) View.VISIBLE else View.INVISIBLE
            view.setOnClickListener {
                LlamaEngine.setSelectedModel(this@ModelManagerActivity, model)
                // Every card is rebound because the old mark and the new mark sit on different
                // rows.
                notifyDataSetChanged()
                updateLoadButtonState()
            }
        }
    }
}
