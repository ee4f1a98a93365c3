/*
 * Races one HTTP GET per mirror for a single file and passes the first connection with acceptable
 * headers to LlamaEngine.streamWinnerToDisk, so only one body is read. Each source coroutine
 * completes a shared CompletableDeferred on success or bumps a shared failure counter on error.
 * The calling coroutine awaits that deferred, then disconnects and cancels every losing job before
 * streaming. The await throws once every source has failed.
 */
package com.example.minicpm_v_demo

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** HTTP 416, which java.net.HttpURLConnection has no constant for. */
internal const val HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416

/**
 * Launch a race across `sources`. The first source to produce a good
 * response header wins; losers are cancelled immediately.
 *
 * The winner's open connection is handed to [streamWinnerToDisk] together
 * with the expected MD5, so exactly one body download happens per file.
 */
internal suspend fun CoroutineScope.raceDownloadSources(
    sources: List<LlamaEngine.Companion.FileSource>,
    onProgress: (String) -> Unit,
    context: Context,
    fileName: String,
    tmpFile: File,
    targetFile: File,
    expectedMd5: String?,
    resumeFrom: Long,
) {
    val winnerCompletable = CompletableDeferred<LlamaEngine.Companion.RaceWinner>()
    // Counts failed sources; the failure that reaches the total count completes the race
    // exceptionally.
    val failCount = AtomicInteger(0)
    val total = sources.size
    // Keyed by source index so the awaiting side can disconnect losers still blocked in
    // responseCode, which job.cancel alone does not interrupt.
    val connections = java.util.concurrent.ConcurrentHashMap<Int, HttpURLConnection>()

    val jobs = sources.mapIndexed { idx, source ->
        launch(Dispatchers.IO) {
            // Skips completing when a winner already exists, so a late failure never overrides a
            // success.
            val fail: (Throwable) -> Unit = { t ->
                val done = failCount.incrementAndGet()
                Log.w(LlamaEngine.TAG, "race[$idx] ${source.label} failed ($done/$total): ${t.message}")
                if (done >= total && !winnerCompletable.isCompleted) {
                    winnerCompletable.completeExceptionally(
                        RuntimeException("$fileName: all $total sources failed")
                    )
                }
            }
            val conn: HttpURLConnection = try {
                (source.url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 120000
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "MiniCPMV-demo/1.0")
                    // For example, resumeFrom 1000 sends "bytes=1000-", asking only for the bytes
                    // after the local .tmp.
                    if (resumeFrom > 0L) setRequestProperty("Range", "bytes=$resumeFrom-")
                }
            } catch (t: CancellationException) {
                // Cancellation is rethrown rather than counted, so cancelled losers never add to
                // failCount.
                throw t
            } catch (t: Throwable) {
                fail(t); return@launch
            }
            try {
                connections[idx] = conn
                Log.i(LlamaEngine.TAG, "race[$idx] ${source.label} -> ${source.url} start")
                val code = conn.responseCode
                // A 416 on a resumed request means the range starts at or past the end of the
                // file.
                if (code == HTTP_REQUESTED_RANGE_NOT_SATISFIABLE) {
                    val serverTotal = LlamaEngine.parseContentRangeTotal(conn.getHeaderField("Content-Range"))
                    // The .tmp already matches the server's full size, so this source wins with no
                    // body to read; -1 marks the missing length.
                    if (serverTotal != null && tmpFile.length() == serverTotal) {
                        val won = winnerCompletable.complete(
                            LlamaEngine.Companion.RaceWinner(idx, source.label, conn, code, -1L)
                        )
                        // complete returns false when another source already won, so this
                        // connection is closed to keep a single body transfer.
                        if (!won) conn.disconnect()
                        return@launch
                    }
                    throw RuntimeException(
                        "${source.label}: HTTP 416 but local .tmp size ${tmpFile.length()} != server $serverTotal"
                    )
                }
                // 200 (server ignored the Range) and 206 (partial content) both pass here.
                if (code !in 200..206) throw RuntimeException("${source.label}: HTTP $code")
                // contentLength is -1 when the header is absent, so this only logs a warning and
                // still lets the source win.
                val cl = conn.contentLength.toLong()
                if (cl <= 0) Log.w(LlamaEngine.TAG, "race[$idx] ${source.label}: headers OK but no Content-Length")
                Log.i(LlamaEngine.TAG, "race[$idx] ${source.label} headers OK: code=$code len=$cl")
                val won = winnerCompletable.complete(
                    LlamaEngine.Companion.RaceWinner(idx, source.label, conn, code, cl)
                )
                if (!won) conn.disconnect()
            } catch (t: CancellationException) {
                conn.disconnect()
                throw t
            } catch (t: Throwable) {
                try { conn.disconnect() } catch (_: Throwable) {}
                fail(t)
            }
        }
    }

    // Suspends until the first winner, or throws the "all sources failed" exception.
    val winner = winnerCompletable.await()
    onProgress(context.getString(R.string.download_race_winner, winner.source, fileName))
    Log.i(LlamaEngine.TAG, "race winner for $fileName: idx=${winner.index} source=${winner.source} code=${winner.responseCode}")
    for ((i, job) in jobs.withIndex()) {
        // The winner's connection is skipped because its body is still unread and is streamed
        // next.
        if (i != winner.index) {
            connections[i]?.disconnect()
            job.cancel()
        }
    }
    // Hand the winner's already-open connection off to streamWinnerToDisk.
    // Errors propagate up.
    LlamaEngine.streamWinnerToDisk(
        context, winner, tmpFile, targetFile, fileName,
        expectedMd5, resumeFrom, onProgress
    )
}
