package com.example.minicpm_v_demo

// -----------------------------------------------------------------------------
// Race-based downloader — "for each file we hit multiple mirrors in parallel and
// take whichever returns a response header first".
//
// Flow, per file:
//   1. Launch one HTTP request per source, with the same Range (when partial).
//   2. The FIRST source that returns valid HTTP headers (200..206, or 416 when
//      the local `.tmp` already has the full size) wins.
//      Every losing connection is disconnected immediately → exactly one body
//      transfer happens per file.
//   3. The winner's already-open connection is handed to streamWinnerToDisk
//      together with the expected MD5.
// -----------------------------------------------------------------------------
internal data class FileSpec(
    val name: String,
    val sources: List<LlamaEngine.Companion.FileSource>,
    val md5: String?,
)
