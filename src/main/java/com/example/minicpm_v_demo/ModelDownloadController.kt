/*
 * Runs one download independently of any activity, in a process-wide scope that uses the
 * application context. While the job runs it publishes Running messages. It then ends as
 * Completed, Cancelled or Failed, and that status stays until acknowledge resets it to Idle.
 */
package com.example.minicpm_v_demo

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Runs the selected model's download outside any screen and publishes its [status]. */
object ModelDownloadController {
    sealed class Status {
        object Idle : Status()
        data class Running(val message: String) : Status()
        object Completed : Status()
        object Cancelled : Status()
        data class Failed(val message: String) : Status()
    }

    private val _status = MutableStateFlow<Status>(Status.Idle)
    val status: StateFlow<Status> = _status
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start(context: Context) {
        // A second start while a download is running is ignored.
        if (_status.value is Status.Running) return
        val app = context.applicationContext
        _status.value = Status.Running(app.getString(R.string.download_preparing))
        scope.launch {
            try {
                downloadModelsSource(app) { _status.value = Status.Running(it) }
                _status.value = Status.Completed
            } catch (e: CancellationException) {
                _status.value = Status.Cancelled
            } catch (e: Exception) {
                _status.value = Status.Failed(e.message ?: e.toString())
            }
        }
    }

    fun acknowledge() {
        _status.value = Status.Idle
    }
}
