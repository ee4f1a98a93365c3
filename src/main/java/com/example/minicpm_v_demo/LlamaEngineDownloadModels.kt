/*
 * Gathers the download sources for each file the selected model needs, then downloads those files
 * one at a time into the model's directory. Every model needs its main GGUF file; TTS models also
 * need an acoustic GGUF, and models that are neither text-only nor TTS also need an mmproj file.
 * Sources come from HuggingFace and ModelScope repo paths when the model has them, followed by an
 * optional direct URL. Progress text goes to the caller's callback, from a start message to a
 * completion message.
 */
package com.example.minicpm_v_demo

import android.content.Context
import java.io.File
import java.net.URL

internal suspend fun downloadModelsSource(
    context: Context,
    onProgress: (String) -> Unit
) {
    val model = LlamaEngine.getSelectedModel(context)
    val dir = File(LlamaEngine.modelDirFor(context, model))
    // Creates any missing parent directories too, before any download writes into this directory.
    if (!dir.exists()) dir.mkdirs()

    val ggufSources = mutableListOf<LlamaEngine.Companion.FileSource>()
    val mmprojSources = mutableListOf<LlamaEngine.Companion.FileSource>()
    val audioSources = mutableListOf<LlamaEngine.Companion.FileSource>()

    // Mirror entries are added before the direct URLs below, so in each list the HuggingFace and
    // ModelScope sources come ahead of the direct source.
    if (model.hasHfMsSources) {
        val hfBase = "https://huggingface.co/${model.hfRepo}/resolve/${model.hfBranch}"
        val msBase = "https://www.modelscope.cn/models/${model.msRepo}/resolve/${model.msBranch}"
        val ggufPath = model.ggufRemotePath
        ggufSources.add(LlamaEngine.Companion.FileSource("HuggingFace", URL("$hfBase/$ggufPath")))
        ggufSources.add(LlamaEngine.Companion.FileSource("ModelScope", URL("$msBase/$ggufPath")))
        // TTS models get an acoustic file instead of an mmproj file; without an
        // acousticRemotePath, a TTS model can only use a direct acoustic URL.
        if (model.isTts) {
            val acousticRemotePath = model.acousticRemotePath
            if (acousticRemotePath != null) {
                audioSources.add(LlamaEngine.Companion.FileSource("HuggingFace", URL("$hfBase/$acousticRemotePath")))
                audioSources.add(LlamaEngine.Companion.FileSource("ModelScope", URL("$msBase/$acousticRemotePath")))
            }
        } else if (!model.isTextOnly) {
            mmprojSources.add(LlamaEngine.Companion.FileSource("HuggingFace", URL("$hfBase/${model.mmprojRemotePath}")))
            mmprojSources.add(LlamaEngine.Companion.FileSource("ModelScope", URL("$msBase/${model.mmprojRemotePath}")))
        }
    }

    val directGgufUrl = model.directGgufUrl
    if (!directGgufUrl.isNullOrBlank()) {
        val directLabel = context.getString(R.string.source_direct)
        ggufSources.add(LlamaEngine.Companion.FileSource(
            directLabel,
            URL(directGgufUrl)
        ))
    }
    if (model.isTts) {
        val acousticUrl = model.directAcousticUrl
        if (!acousticUrl.isNullOrBlank()) {
            val directLabel = context.getString(R.string.source_direct)
            audioSources.add(LlamaEngine.Companion.FileSource(directLabel, URL(acousticUrl)))
        }
    }
    if (!model.isTextOnly && !model.isTts) {
        val mmprojUrl = model.directMmprojUrl
        if (!mmprojUrl.isNullOrBlank()) {
            val directLabel = context.getString(R.string.source_direct)
            mmprojSources.add(LlamaEngine.Companion.FileSource(
                directLabel,
                URL(mmprojUrl)
            ))
        }
    }

    // Each required file must have at least one source; otherwise the call throws before any
    // download starts.
    if (ggufSources.isEmpty()) throw RuntimeException("Model ${model.id} has no GGUF download source configured")
    if (model.isTts && audioSources.isEmpty()) {
        throw RuntimeException("Model ${model.id} has no acoustic GGUF download source configured")
    }
    if (!model.isTextOnly && !model.isTts && mmprojSources.isEmpty()) throw RuntimeException("Model ${model.id} has no mmproj download source configured")

    val files = mutableListOf(
        FileSpec(model.ggufFileName, ggufSources, model.ggufMd5)
    )
    // The acoustic or mmproj file is added only when its file name is set, even though its sources
    // were checked above.
    if (model.isTts && model.acousticFileName != null) {
        files.add(FileSpec(model.acousticFileName, audioSources, model.acousticMd5))
    }
    if (!model.isTextOnly && !model.isTts && model.mmprojFileName != null) {
        files.add(FileSpec(model.mmprojFileName, mmprojSources, model.mmprojMd5))
    }

    val firstFile = files.first()
    // Only the main GGUF's sources are named, e.g. "HuggingFace+ModelScope" when both mirrors are
    // configured, with the direct label added as a third when there is a direct URL.
    val sourceNames = firstFile.sources.joinToString("+") { it.label }
    onProgress(context.getString(R.string.download_race_start, sourceNames))

    // Files download in list order, GGUF first; if one download throws, the later files and the
    // completion message are skipped.
    for (fileSpec in files) {
        LlamaEngine.downloadFileMultiSource(
            context,
            dir,
            fileSpec.name,
            fileSpec.sources,
            fileSpec.md5,
            onProgress
        )
    }

    onProgress(context.getString(R.string.download_all_complete))
}
