/*
 * Marks playback as running, swaps the button to the pause icon, resets the slider and shows 0:00
 * against the total.
 */
package com.example.minicpm_v_demo

/**
 * Show playback started.
 */
internal fun TtsActivity.showPlaybackStarted(durationMs: Int) {
    isPlaying = true
    btnPlayPause.setIconResource(R.drawable.ic_pause)
    sliderPlayback.value = 0f
    
    // Update total time display
    val totalMin = durationMs / 60000
    // Example: 65000 ms gives 1 minute and 5 seconds, shown as 1:05.
    val totalSec = (durationMs % 60000) / 1000
    tvPlayTime.text = String.format("0:00 / %d:%02d", totalMin, totalSec)
}
