/*
 * Describes each downloadable model: file names, optional MD5s, repositories and capability flags
 * derived from which files are present. localFiles maps the names into the model's own directory,
 * and ALL is the fixed catalog whose first entry is the default choice.
 */
package com.example.minicpm_v_demo

import android.content.Context
import java.io.File

/** A model of the catalog [ALL]: where its files come from and what it can take. */
data class ModelInfo(
    val id: String,
    val displayName: String,
    val descriptionRes: Int,
    val ggufFileName: String,
    val hfRepo: String? = null,
    val hfBranch: String = "main",
    val msRepo: String? = null,
    val msBranch: String = "master",
    val ggufMd5: String? = null,
    val mmprojFileName: String? = null,
    val mmprojMd5: String? = null,
    val acousticFileName: String? = null,
    val acousticMd5: String? = null,
    val supportsVideo: Boolean = false,
    val directGgufUrl: String? = null,
    val directMmprojUrl: String? = null,
    val directAcousticUrl: String? = null,
) {
    /**
     * A model is speech-only when it has an acoustic file, and text-only when it has neither an
     * mmproj nor an acoustic file. In ALL, voxcpm2 is speech, minicpm5 and minicpm5_2b are
     * text-only, and v4 and v46 take images.
     */
    val isTts get() = acousticFileName != null
    val isTextOnly get() = mmprojFileName == null && !isTts
    val hasHfMsSources get() = hfRepo != null && msRepo != null
    val ggufRemotePath get() = ggufFileName
    val mmprojRemotePath get() = mmprojFileName
    val acousticRemotePath get() = acousticFileName

    /** The files this model needs, in its model dir: the GGUF, then the mmproj or acoustic file. */
    fun localFiles(context: Context) =
        listOfNotNull(ggufFileName, mmprojFileName, acousticFileName).map { File(LlamaEngine.modelDirFor(context, this), it) }

    companion object {
        /**
         * The positional arguments are id, displayName, descriptionRes, ggufFileName and hfRepo;
         * only v46 supports video.
         */
        val ALL = listOf(
            ModelInfo(
                "v4", "MiniCPM-V 4", R.string.model_desc_v4, "model-v4-Q4_K_M.gguf",
                "models/v4-gguf", msRepo = "models/v4-gguf", mmprojFileName = "mmproj-v4-f16.gguf",
            ),
            ModelInfo(
                "v46", "MiniCPM-V 4.6", R.string.model_desc_v46, "model-v46-Q4_K_M.gguf",
                "models/v46-gguf", msRepo = "models/v46-gguf", mmprojFileName = "mmproj-v46-f16.gguf",
                supportsVideo = true,
            ),
            ModelInfo(
                "minicpm5", "MiniCPM 5", R.string.model_desc_minicpm5, "model-minicpm5-Q4_K_M.gguf",
                "models/minicpm5-gguf", msRepo = "models/minicpm5-gguf",
            ),
            ModelInfo(
                "minicpm5_2b", "MiniCPM 5 2B", R.string.model_desc_minicpm5_2b, "model-minicpm5-2b-Q4_K_M.gguf",
                "models/minicpm5-2b-gguf", msRepo = "models/minicpm5-2b-gguf",
            ),
            ModelInfo(
                "voxcpm2", "VoxCPM 2", R.string.model_desc_voxcpm2, "voxcpm2-base-lm-Q8_0.gguf",
                "models/voxcpm2-gguf", msRepo = "models/voxcpm2-gguf", acousticFileName = "voxcpm2-acoustic-f16.gguf",
            ),
        )
    }
}
