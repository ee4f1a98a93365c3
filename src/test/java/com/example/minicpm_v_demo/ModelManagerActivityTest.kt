/*
 * Checks the model manager screen against local mirror files. ModelMirrors sends every https URL
 * to a loopback server over a folder, and onModelScope places a file only under the ModelScope
 * path. Since each file has two sources, the other one fails and the download has to come from
 * this path. The h1000dp qualifier makes the screen tall enough for the RecyclerView to lay out
 * every card, because cards() reads only its children. Tests cover listing and selecting,
 * download, load, delete, and LlamaEngine's resume, MD5 and Content-Range helpers.
 */
package com.example.minicpm_v_demo

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ModelManagerActivityTest : ScreenTest() {
    private val mirrors = File(context.cacheDir, "mirrors")

    /**
     * Points the mirrors at this test's folder before each test; the server and URL handler are
     * created only on the first call in the JVM.
     */
    @Before
    fun installMirrors() = ModelMirrors.install(mirrors)

    private fun start() = start(ModelManagerActivity::class.java)

    /** Puts [content] on the ModelScope mirror as [model]'s file [name]; HuggingFace lacks it. */
    private fun onModelScope(model: ModelInfo, name: String, content: ByteArray) =
        File(mirrors, "www.modelscope.cn/models/${model.msRepo}/resolve/${model.msBranch}/$name").apply {
            // The host is the first folder because the loopback server maps /HOST/PATH to
            // root/HOST/PATH.
            parentFile!!.mkdirs()
            writeBytes(content)
        }

    /**
     * The children come in layout order; an item scrolled off screen would have no child view.
     */
    private fun ModelManagerActivity.cards() = findViewById<RecyclerView>(R.id.recycler_models).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ModelManagerActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Opens the delete confirmation and presses its positive button, so the deletion actually
     * runs.
     */
    private fun confirmDelete(activity: ModelManagerActivity) {
        activity.click(R.id.btn_delete_model)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsTheModelsAndSelectsOne() {
        val activity = start()
        val cards = activity.cards()
        assertEquals(ModelInfo.ALL.map { it.displayName }, cards.map { it.text(R.id.tv_model_name) })
        // At start only the first catalog model is marked as selected.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), cards.take(2).map { it.findViewById<View>(R.id.iv_selected).visibility })

        cards[2].performClick()
        // Returns after one looper pass of 10 ms, enough for the click's update to reach the
        // views.
        waitFor { true }
        // The third catalog entry has the id minicpm5.
        assertEquals("minicpm5", LlamaEngine.getSelectedModel(context).id)
        assertEquals(View.VISIBLE, activity.cards()[2].findViewById<View>(R.id.iv_selected).visibility)
        assertEquals(View.INVISIBLE, activity.cards()[0].findViewById<View>(R.id.iv_selected).visibility)
    }

    @Test
    fun downloadsEachFileFromTheMirrorThatHasIt() {
        val model = model("v4")
        // Each of v4's files gets its own content on the ModelScope path, so the comparison below
        // shows that each file was fetched from its own URL.
        val served = model.localFiles(context).map { onModelScope(model, it.name, "GGUF served ${it.name}".toByteArray()) }
        val activity = start()
        // Load stays disabled until all files exist.
        assertFalse(activity.btnLoadModel.isEnabled)
        activity.click(R.id.btn_download)
        waitFor { toast() == context.getString(R.string.download_complete_toast) }
        assertEquals(context.getString(R.string.download_complete_status), activity.tvModelStatus.text.toString())
        assertEquals(served.map { it.readText() }, model.localFiles(context).map { it.readText() })
        assertTrue(activity.btnLoadModel.isEnabled)
        // The app-wide controller is back at Idle once the download is done.
        assertEquals(ModelDownloadController.Status.Idle, ModelDownloadController.status.value)
    }

    @Test
    fun downloadFailsWhenEverySourceFails() {
        val activity = start()
        activity.click(R.id.btn_download)
        waitFor { toast() != null }
        // No mirror file is written, so both sources fail. The error names the model's gguf file
        // and the count of 2 sources.
        assertEquals(context.getString(R.string.download_failed, "${model("v4").ggufFileName}: all 2 sources failed"), toast())
        assertEquals(toast(), activity.tvModelStatus.text.toString())
        assertTrue(activity.btnDownload.isEnabled)
        assertFalse(activity.btnLoadModel.isEnabled)
    }

    @Test
    fun loadsTheSelectedModelAndThenOffersReload() {
        // Files are written before start, so the screen offers Load right away.
        writeModelFiles(model("v4"))
        val activity = start()
        assertEquals(context.getString(R.string.load_model), activity.btnLoadModel.text.toString())
        activity.click(R.id.btn_load_model)
        waitFor { toast() == context.getString(R.string.toast_model_loaded) }
        assertEquals(context.getString(R.string.status_ready), activity.tvModelStatus.text.toString())
        assertEquals(context.getString(R.string.reload_model), activity.btnLoadModel.text.toString())
        assertTrue(activity.engine.isModelLoaded)
    }

    @Test
    fun loadFailureIsShownAndTheEngineCanLoadAgain() {
        val files = writeModelFiles(model("v4"))
        files[0].writeText("not a model")
        val activity = start()
        activity.click(R.id.btn_load_model)
        // The first file now starts with "not a", which fails the GGUF magic check in
        // LlamaNative.requireGguf.
        waitFor { activity.tvModelStatus.text.startsWith("Load failed") }
        // After a failed load the engine goes back to Initialized instead of staying in an error,
        // so it can load again.
        assertEquals(LlamaState.Initialized, activity.engine.state.value)
        assertTrue(activity.btnLoadModel.isEnabled)
    }

    @Test
    fun loadOfTheSpeechModelOpensTheSpeechScreen() {
        LlamaEngine.setSelectedModel(context, model("voxcpm2"))
        writeModelFiles(model("voxcpm2"))
        val activity = start()
        activity.click(R.id.btn_load_model)
        // For the speech model, Load starts TtsActivity instead of loading into LlamaEngine.
        assertEquals(TtsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun deletesTheFilesThenHasNothingToDelete() {
        val files = writeModelFiles(model("v4"))
        val activity = start()
        confirmDelete(activity)
        waitFor { toast() == context.getString(R.string.model_files_deleted) }
        assertTrue(files.none { it.exists() })
        assertFalse(activity.btnLoadModel.isEnabled)
        // A second delete finds no files and only shows the no-files toast.
        confirmDelete(activity)
        waitFor { toast() == context.getString(R.string.toast_no_files_to_delete) }
    }

    @Test
    fun downloadResumesATmpFileWithARange() = runBlocking {
        val model = model("minicpm5")
        onModelScope(model, model.ggufFileName, "GGUF from the server".toByteArray())
        val dir = File(LlamaEngine.modelDirFor(context, model)).apply { mkdirs() }
        // The leftover .tmp holds 5 bytes, "LOCAL". The server answers a request from byte 5 of
        // "GGUF from the server" with "from the server", which is appended to give "LOCALfrom the
        // server".
        File(dir, "${model.ggufFileName}.tmp").writeText("LOCAL")
        // A single https source on the master branch, which the loopback handler serves from the
        // mirror folder.
        val sources = listOf(LlamaEngine.Companion.FileSource("m", java.net.URL("https://www.modelscope.cn/models/${model.msRepo}/resolve/master/${model.ggufFileName}")))
        LlamaEngine.downloadFileMultiSource(context, dir, model.ggufFileName, sources, null) {}
        assertEquals("LOCALfrom the server", File(dir, model.ggufFileName).readText())
    }

    @Test
    fun downloadWithAWrongMd5DeletesTheTmpAndFails() = runBlocking {
        val model = model("minicpm5")
        onModelScope(model, model.ggufFileName, "GGUF data".toByteArray())
        val dir = File(LlamaEngine.modelDirFor(context, model)).apply { mkdirs() }
        val sources = listOf(LlamaEngine.Companion.FileSource("m", java.net.URL("https://www.modelscope.cn/models/${model.msRepo}/resolve/master/${model.ggufFileName}")))
        val error = runCatching {
            LlamaEngine.downloadFileMultiSource(context, dir, model.ggufFileName, sources, "0".repeat(32)) {}
        }.exceptionOrNull()
        // The given hash does not match the served bytes, so the MD5 failure is thrown after the
        // download.
        assertEquals(context.getString(R.string.download_md5_failed, model.ggufFileName), error?.message)
        // Nothing remains in dir: the .tmp is removed and no final file is created.
        assertTrue(dir.listFiles()!!.isEmpty())
    }

    @Test
    fun parsesTheTotalOfAContentRange() {
        // The total is the number after "/", whether a range or "*" comes before it. An unknown
        // total "*" and a missing header both give null.
        assertEquals(100L, LlamaEngine.parseContentRangeTotal("bytes 0-9/100"))
        assertEquals(100L, LlamaEngine.parseContentRangeTotal("bytes */100"))
        assertNull(LlamaEngine.parseContentRangeTotal("bytes 0-9/*"))
        assertNull(LlamaEngine.parseContentRangeTotal(null))
    }
}
