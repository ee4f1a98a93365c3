/*
 * Drives text to speech with a TtsEngine built on the application context. The generate button
 * either starts a generation into one fixed WAV file in the cache dir or cancels the running one.
 * A finished file plays through a MediaPlayer whose progress is polled every 200 ms. Only one
 * player exists at a time, and replacing or releasing it ends the polling loop tied to it.
 */
package com.example.minicpm_v_demo

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Text to speech: loads the speech model, generates a WAV from the text and plays it. */
class TtsActivity : AppCompatActivity() {
    internal lateinit var engine: TtsEngine
    internal lateinit var btnGenerate: Button
    internal lateinit var progressGenerate: ProgressBar
    internal lateinit var tvStatus: TextView
    internal lateinit var btnPlayPause: MaterialButton
    internal lateinit var sliderPlayback: Slider
    internal lateinit var tvPlayTime: TextView
    internal var isGenerating = false
    internal var isPlaying = false

    private lateinit var etTtsText: EditText
    private var player: MediaPlayer? = null
    /**
     * Set when the user cancels, so the false result of the interrupted generation is not reported
     * as a failure.
     */
    private var cancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tts)
        engine = TtsEngine(applicationContext)
        etTtsText = findViewById(R.id.et_tts_text)
        btnGenerate = findViewById(R.id.btn_generate)
        progressGenerate = findViewById(R.id.progress_generate)
        tvStatus = findViewById(R.id.tv_status)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        sliderPlayback = findViewById(R.id.slider_playback)
        tvPlayTime = findViewById(R.id.tv_play_time)
        btnGenerate.setOnClickListener { onGenerateClicked() }
        btnPlayPause.setOnClickListener { togglePlayback() }
        startEngineObservation()
    }

    override fun onDestroy() {
        // Setting player to null also ends the polling loop, whose identity check no longer
        // matches.
        player?.release()
        player = null
        super.onDestroy()
    }

    internal fun observeEngineState() {
        lifecycleScope.launch { engine.state.collect(TtsEngineStateCollector(this@TtsActivity)) }
    }

    internal fun loadTtsModels() {
        lifecycleScope.launch(Dispatchers.IO) { loadModelsAndReport() }
    }

    private fun onGenerateClicked() {
        // While a generation runs, the same button cancels it.
        if (isGenerating) {
            cancelled = true
            engine.cancel()
            showGenerationCancelled()
            return
        }
        val text = etTtsText.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.tts_text_empty, Toast.LENGTH_SHORT).show()
            return
        }
        cancelled = false
        // Every generation overwrites this same cache file.
        val output = File(cacheDir, "tts_output.wav")
        lifecycleScope.launch(Dispatchers.IO) {
            val ok = engine.generate(text, output)
            withContext(Dispatchers.Main) { notifyGenerationComplete(ok, output) }
        }
    }

    internal fun onGenerationComplete(ok: Boolean, outputFile: File) {
        if (ok) {
            startPlayback(outputFile)
        } else if (!cancelled) {
            Toast.makeText(this, R.string.tts_generate_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startPlayback(file: File) {
        // The previous player is released first, and clearing the field stops its polling loop.
        player?.release()
        player = null
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(file.absolutePath)
            // prepare is synchronous; on any failure the new player is released and the screen is
            // left with no player.
            mediaPlayer.prepare()
        } catch (e: Exception) {
            mediaPlayer.release()
            Toast.makeText(this, R.string.tts_play_failed, Toast.LENGTH_SHORT).show()
            return
        }
        player = mediaPlayer
        mediaPlayer.setOnCompletionListener {
            isPlaying = false
            btnPlayPause.setIconResource(R.drawable.ic_play_arrow)
        }
        mediaPlayer.start()
        showPlaybackStarted(mediaPlayer.duration)
        lifecycleScope.launch {
            // Ends once another player replaces this one or player becomes null; the position is
            // sampled only while playing.
            while (player === mediaPlayer) {
                if (isPlaying) {
                    val position = mediaPlayer.currentPosition
                    val duration = mediaPlayer.duration
                    // For example, 1,500 ms into a 6,000 ms file gives 0.25; the clamp keeps the
                    // slider within 0..1 if the position runs past the duration.
                    showPlaybackProgress((position.toFloat() / duration).coerceIn(0f, 1f), position, duration)
                }
                delay(200)
            }
        }
    }

    private fun togglePlayback() {
        // Does nothing until a file has been played.
        val mediaPlayer = player ?: return
        if (isPlaying) mediaPlayer.pause() else mediaPlayer.start()
        isPlaying = !isPlaying
        btnPlayPause.setIconResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play_arrow)
    }
}
