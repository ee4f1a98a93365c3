/*
 * Drives the chat screen under Robolectric. LlamaNative answers by echoing "You said: " and the
 * trimmed prompt, one word at a time, each with a trailing space, so every expected reply can be
 * computed from the text sent. The helpers select a model and write its files before starting,
 * type and click through the real views, and feed a picked URI back as the result of the started
 * picker. Answers stream off the main thread, so each check waits until the last message reaches
 * its full content.
 */
package com.example.minicpm_v_demo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ScreenTest() {
    /**
     * The model is selected and its files written before start, because the activity loads the
     * selected model itself when it starts. Waiting for loadedModelId means later sends find the
     * model loaded.
     */
    private fun startLoaded(modelId: String = "v4"): MainActivity {
        LlamaEngine.setSelectedModel(context, model(modelId))
        writeModelFiles(model(modelId))
        val activity = start(MainActivity::class.java)
        waitFor { activity.loadedModelId == modelId }
        return activity
    }

    private fun MainActivity.send(text: String) {
        findViewById<TextView>(R.id.et_input).text = text
        findViewById<android.view.View>(R.id.btn_send).performClick()
    }

    private fun MainActivity.lastMessage() = messages.last()

    /**
     * Clicks the image button, takes the intent it started for a result and answers it with
     * RESULT_OK and the URI, as a picker would.
     */
    private fun MainActivity.pick(uri: Uri) {
        findViewById<android.view.View>(R.id.btn_image).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startShowsWelcomeCardAndAutoLoadsTheSelectedModel() {
        val activity = startLoaded()
        assertNotNull(activity.findViewById(R.id.tv_welcome_title))
        // Before anything is sent, the list holds only the welcome card.
        assertEquals(listOf(ChatMessage.WelcomeCard), activity.messages)
        assertTrue(activity.engine.isModelLoaded)
    }

    @Test
    fun sendStreamsAnAnswerComputedFromEachMessage() {
        val activity = startLoaded()
        activity.send("hello there")
        // The words of "You said: hello there" each arrive with a trailing space, hence the final
        // space in the expected content.
        waitFor { (activity.lastMessage() as? ChatMessage.AiMessage)?.content == "You said: hello there " }
        activity.findViewById<android.view.View>(R.id.btn_suggestion_2).performClick()
        waitFor { (activity.lastMessage() as? ChatMessage.AiMessage)?.content == "You said: What can you do for me? " }
        // The welcome card plus two user messages and two answers gives 5.
        assertEquals(5, activity.messages.size)
    }

    @Test
    fun sendRefusesEmptyInputAndAMissingModel() {
        // No model files are written and nothing is selected here, so no model gets loaded.
        val activity = start(MainActivity::class.java)
        activity.send("hi")
        assertEquals(context.getString(R.string.toast_load_model_first), toast())
        activity.send("  ")
        assertEquals(context.getString(R.string.toast_empty_input), toast())
        // Neither refused send adds a message, so only the welcome card remains.
        assertEquals(1, activity.messages.size)
    }

    @Test
    fun pickedImageIsPrefilledAndShownAndAnUnreadableOneFails() {
        val activity = startLoaded()
        val png = File(context.cacheDir, "photo.png")
        // A real 4×4 RGB PNG written with ImageIO, so the picked file can actually be decoded.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png)
        activity.pick(Uri.fromFile(png))
        waitFor { (activity.lastMessage() as? ChatMessage.UserMessage)?.image != null }
        activity.send("what is it")
        // The answer starts with "[1 images" because LlamaNative counts the prefilled image and
        // puts the count before the echoed words.
        waitFor { (activity.lastMessage() as? ChatMessage.AiMessage)?.content?.startsWith("[1 images") == true }

        // This file does not exist, so reading it fails and the toast carries the read-image
        // error.
        activity.pick(Uri.fromFile(File(context.cacheDir, "missing.png")))
        waitFor { toast() != null }
        assertEquals(context.getString(R.string.toast_image_failed, context.getString(R.string.error_read_image)), toast())
    }

    @Test
    fun pickedVideoIsPrefilledFrameByFrameAndOneWithoutFramesFails() {
        val activity = startLoaded("v46")
        // Registers mp4 with the shadow MimeTypeMap so the app can resolve clip.mp4 as video/mp4.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        val video = Uri.fromFile(File(context.cacheDir, "clip.mp4"))
        // The duration is 3000 ms. Frames are added at 0, 1 and 2 seconds, given in microseconds
        // as MediaMetadataRetriever expects, so three frames can be fetched.
        ShadowMediaMetadataRetriever.addMetadata(
            org.robolectric.shadows.util.DataSource.toDataSource(context, video),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "3000",
        )
        for (second in 0L..2L) {
            ShadowMediaMetadataRetriever.addFrame(context, video, second * 1_000_000, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        }
        activity.pick(video)
        // Checked right after the pick, before the background processing can finish and clear the
        // flag.
        assertTrue(activity.isProcessingVideo)
        waitFor { !activity.isProcessingVideo }
        val done = activity.lastMessage() as ChatMessage.UserMessage
        // Only the text before "(" is compared, so whatever follows it, such as an elapsed time,
        // may differ. The expected text comes from the template with "3 frames of a 3.0 s video".
        assertEquals(context.getString(R.string.video_preprocessing_done, "3 frames of a 3.0 s video", 0.0).substringBefore("("), done.content.substringBefore("("))

        // empty.mp4 has no registered metadata or frames, so processing fails.
        activity.pick(Uri.fromFile(File(context.cacheDir, "empty.mp4")))
        waitFor { !activity.isProcessingVideo && toast() != null }
        // Formatting the template with an empty reason gives the fixed part that the real toast
        // must start with.
        assertTrue(toast()!!.startsWith(context.getString(R.string.toast_video_failed, "")))
        // A failed video adds no message, so the earlier result is still last.
        assertEquals(done, activity.lastMessage())
    }

    @Test
    fun clearLeavesOnlyTheWelcomeCard() {
        val activity = startLoaded()
        activity.send("hello")
        waitFor { (activity.lastMessage() as? ChatMessage.AiMessage)?.content == "You said: hello " }
        activity.findViewById<android.view.View>(R.id.btn_clear_chat).performClick()
        waitFor { toast() == context.getString(R.string.clear_chat_toast) }
        // After clearing, the list holds only the welcome card again.
        assertEquals(listOf(ChatMessage.WelcomeCard), activity.messages)
    }

    @Test
    fun modelManagerButtonOpensTheModelManager() {
        val activity = start(MainActivity::class.java)
        activity.findViewById<android.view.View>(R.id.btn_model_manager).performClick()
        // Robolectric only records the started intent; the model manager itself is not launched,
        // so only its class name is checked.
        assertEquals(ModelManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
