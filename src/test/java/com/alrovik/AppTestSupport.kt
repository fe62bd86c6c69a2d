package com.alrovik

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrovik.backend.Backend
import com.alrovik.ui.main.MainActivity
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the app's tests: a fresh backend replacement per test, the app started as Android would. */
abstract class AppTestSupport {

    lateinit var backend: Backend

    @Before
    fun startBackend() {
        // The broadcast manager outlives a test's Application: start each test with a fresh one,
        // so no receiver or context of an earlier test's screens is reached.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Set before any test launches the app, so every launch in a test reaches this run's
        // backend.
        backend = Backend.start(0)
        System.setProperty("alrovik.base_url", backend.baseUrl())
    }

    private val launched = ArrayList<ActivityController<MainActivity>>()

    /** Ends the test's activities (so none of their work reaches the next test), then the backend. */
    @After
    fun stopBackend() {
        // Each controller ends on its own: one that fails still lets the others end and the
        // backend stop.
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        backend.stop()
    }

    /**
     * setup() takes the activity through create, start and resume before it returns.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

    /** Runs the main looper until [condition] holds (network answers arrive on other threads). */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        // With seconds at 0 the loop never runs and the wait fails at once.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The pause gives other threads time to deliver before the next check.
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /**
     * Null while the nav graph has no current destination.
     */
    fun destination(): Int? = MainActivity.navController.currentDestination?.id
}
