/*
 * Hides the generation progress indicator and shows the cancelled status text.
 */
package com.example.minicpm_v_demo

import android.view.View

/**
 * Show generation cancelled.
 */
internal fun TtsActivity.showGenerationCancelled() {
    progressGenerate.visibility = View.GONE
    tvStatus.setText(R.string.tts_cancelled)
}
