/*
 * Shared helpers for the Robolectric tests: the application context, a wait that advances the main
 * looper while background threads work, the latest toast, model-file writing, and a base class.
 * Before each test the base class unloads the app-wide engine and resets the download controller,
 * and after each test it pauses, stops and destroys every activity it started.
 */
package com.example.minicpm_v_demo

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper (its clock too) until [condition] holds, while background work goes on. */
fun waitFor(condition: () -> Boolean) {
    // The 20 s limit counts wall-clock time, because background threads run in real time while the
    // looper's clock only advances in 10 ms steps.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs posted tasks and moves Robolectric's clock on by 10 ms, so delayed UI updates also
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(10)
    }
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Writes [model]'s files into its model dir, each a small GGUF file. */
fun writeModelFiles(model: ModelInfo): List<File> = model.localFiles(context).onEach {
    it.parentFile!!.mkdirs()
    // "GGUF" followed by the file name: each file passes the magic check, and no two files have
    // the same content.
    it.writeBytes("GGUF".toByteArray() + it.name.toByteArray())
}

/** Starts screens; the engine and the download are app-wide, so each test starts them afresh. */
abstract class ScreenTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { controllers += it }.get()

    @Before
    fun resetSharedState() = runBlocking {
        // LlamaEngine.instance and ModelDownloadController outlive a single test in the JVM, so
        // they are reset before each one.
        LlamaEngine.instance.unloadModel()
        ModelDownloadController.acknowledge()
    }

    @After
    fun closeScreens() = controllers.forEach { it.pause().stop().destroy() }
}

fun model(id: String) = ModelInfo.ALL.first { it.id == id }
