/*
 * Shows a long toast only when model loading failed; success shows nothing.
 */
package com.example.minicpm_v_demo

import android.widget.Toast

/**
 * Show model loading result.
 */
internal fun TtsActivity.showModelLoadResult(ok: Boolean) {
    if (!ok) {
        Toast.makeText(this, R.string.tts_model_load_failed, Toast.LENGTH_LONG).show()
    }
}
