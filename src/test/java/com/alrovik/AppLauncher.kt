package com.alrovik

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): the backend replacement, then the Application and MainActivity under
 * Robolectric; lets the start flow run and prints what the screen shows. Not a test; run it with
 * `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher : AppTestSupport() {

    @Test
    fun start() {
        val activity = launch().get()
        // Seconds the start flow gets to run, from -Dlaunch.seconds; 5 when the property is unset.
        val waitSeconds = (System.getProperty("launch.seconds") ?: "5").toLong()
        val end = System.currentTimeMillis() + waitSeconds * 1000
        // The condition holds once that time has passed; runCatching keeps a timeout at the very
        // edge from stopping the printout.
        runCatching { waitUntil(waitSeconds.toInt()) { System.currentTimeMillis() > end } }
        println("Screen: " + (destination()?.let { activity.resources.getResourceEntryName(it) }))
        print(activity.window.decorView, 0)
    }

    private fun print(view: View, depth: Int) {
        // An invisible view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // A view with neither id nor text is not printed, but its children still are, indented by
        // their depth in the tree.
        if (id != null || text.isNotEmpty()) println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
