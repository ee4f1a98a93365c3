/*
 * Forwards a generation result and its output file, unchanged, to onGenerationComplete.
 */
package com.example.minicpm_v_demo

import java.io.File

/**
 * Generation completed callback.
 */
internal fun TtsActivity.notifyGenerationComplete(ok: Boolean, outputFile: File) {
    onGenerationComplete(ok, outputFile)
}
