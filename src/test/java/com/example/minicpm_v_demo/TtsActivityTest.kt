/*
 * Tests the speech screen from model load through generation, cancel and playback. TtsNative
 * writes 0.1 s of 16-bit mono audio per character at 16 kHz, so each WAV is 44 header bytes plus
 * 3200 bytes per character, and every expected length follows from the text. Playback goes through
 * Robolectric's ShadowMediaPlayer, which plays only data sources registered beforehand.
 */
package com.example.minicpm_v_demo

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TtsActivityTest : ScreenTest() {
    private val wav get() = File(context.cacheDir, "tts_output.wav")

    private fun startReady(): TtsActivity {
        writeModelFiles(model("voxcpm2"))
        // The host's part of playback: Robolectric's media player plays what is registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))
        val activity = start(TtsActivity::class.java)
        // Waits for the enabled button as well, because the collector updates the views only after
        // the state has changed.
        waitFor { activity.engine.state.value == TtsState.Ready && activity.btnGenerate.isEnabled }
        return activity
    }

    private fun TtsActivity.generate(text: String) {
        findViewById<TextView>(R.id.et_tts_text).text = text
        btnGenerate.performClick()
    }

    @Test
    fun withoutTheModelFilesStartReportsTheFailedLoad() {
        val activity = start(TtsActivity::class.java)
        waitFor { toast() != null }
        assertEquals(context.getString(R.string.tts_model_load_failed), toast())
        // Missing files make TtsNative.load throw, so the engine ends in Error.
        assertTrue(activity.engine.state.value is TtsState.Error)
    }

    @Test
    fun generatesWavFilesThatFollowTheTextAndPlaysThem() {
        val activity = startReady()
        activity.generate("Hi")
        waitFor { activity.isPlaying }
        val shortSize = wav.length()
        // "Hi" has 2 characters: 44 + 2 × 3200 = 6444 bytes.
        assertEquals(44 + 2 * 3200L, shortSize)
        // The 1500 ms duration shows as 0:01 total, with the position still at 0:00.
        assertEquals("0:00 / 0:01", activity.tvPlayTime.text.toString())

        activity.findViewById<View>(R.id.btn_play_pause).performClick()
        // Pausing first means isPlaying becomes true again only when the new file plays. The size
        // check tells the new file from the old one.
        assertFalse(activity.isPlaying)
        activity.generate("Hello there")
        waitFor { activity.isPlaying && wav.length() > shortSize }
        // "Hello there" has 11 characters including the space: 44 + 11 × 3200 = 35244 bytes.
        assertEquals(44 + 11 * 3200L, wav.length())
    }

    @Test
    fun emptyTextIsRefused() {
        val activity = startReady()
        activity.generate(" ")
        assertEquals(context.getString(R.string.tts_text_empty), toast())
        // A blank text is refused before any synthesis, so no WAV is written.
        assertFalse(wav.exists())
    }

    @Test
    fun pressingGenerateWhileGeneratingCancels() {
        val activity = startReady()
        // 5000 characters with a 2 ms sleep each take at least 10 s, which leaves time for the
        // cancel click to arrive mid-synthesis.
        activity.generate("a".repeat(5000))
        waitFor { activity.isGenerating }
        activity.btnGenerate.performClick()
        // The cancelled text is already set when the click returns, before the engine has stopped.
        assertEquals(context.getString(R.string.tts_cancelled), activity.tvStatus.text.toString())
        waitFor { !activity.isGenerating }
        // A cancelled synthesis returns before writing anything, so there is no file and nothing
        // plays.
        assertFalse(wav.exists())
        assertFalse(activity.isPlaying)
    }

    @Test
    fun playPauseSwitchesBetweenPausedAndPlaying() {
        val activity = startReady()
        activity.generate("Hi")
        waitFor { activity.isPlaying }
        val button = activity.findViewById<View>(R.id.btn_play_pause)
        button.performClick()
        assertFalse(activity.isPlaying)
        button.performClick()
        assertTrue(activity.isPlaying)
        // The slider moving above 0 shows that the playback position advances again after
        // resuming.
        waitFor { activity.sliderPlayback.value > 0f }
    }
}
