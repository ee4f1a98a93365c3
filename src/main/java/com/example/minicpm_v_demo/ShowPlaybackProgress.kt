/*
 * Moves the playback slider to the given progress and shows elapsed and total time as
 * minutes:seconds.
 */
package com.example.minicpm_v_demo

/**
 * Show playback progress.
 */
internal fun TtsActivity.showPlaybackProgress(progress: Float, elapsedMs: Int, totalMs: Int) {
    sliderPlayback.value = progress
    
    val elapsedMin = elapsedMs / 60000
    // Example: 125500 ms gives 2 minutes and 5 seconds, shown as 2:05; leftover milliseconds are
    // dropped.
    val elapsedSec = (elapsedMs % 60000) / 1000
    val totalMin = totalMs / 60000
    val totalSec = (totalMs % 60000) / 1000
    
    tvPlayTime.text = String.format("%d:%02d / %d:%02d", elapsedMin, elapsedSec, totalMin, totalSec)
}
