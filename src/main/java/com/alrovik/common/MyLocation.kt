/*
 * Finds one fix and hands it to a LocationResult. The newest last-known fix of an enabled provider
 * is returned at once. Otherwise every enabled provider is listened to and a timeout is armed, and
 * the shared done flag lets only the first of listener and timeout report and clean up. The caller
 * must already hold location permission.
 */
package com.alrovik.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * The device's current location from the host's location service: the last known fix of an
 * enabled provider, else the next fix; null when there is none within [TIMEOUT_MS].
 */
class MyLocation {

    abstract class LocationResult {
        abstract fun gotLocation(location: Location?)
    }

    @SuppressLint("MissingPermission")
    fun getLocation(activity: Activity, result: LocationResult) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.getProviders(true)
        val known = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // No enabled provider means nothing to wait for, so null is reported at once.
        if (known != null || providers.isEmpty()) {
            result.gotLocation(known)
            return
        }
        val handler = Handler(Looper.getMainLooper())
        var done = false
        // lateinit because the timeout refers to the listener before the listener is built.
        lateinit var listener: LocationListener
        val timeout = Runnable {
            if (!done) {
                done = true
                manager.removeUpdates(listener)
                result.gotLocation(null)
            }
        }
        listener = LocationListener { location ->
            if (!done) {
                done = true
                handler.removeCallbacks(timeout)
                manager.removeUpdates(listener)
                result.gotLocation(location)
            }
        }
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        handler.postDelayed(timeout, TIMEOUT_MS)
    }

    companion object {
        const val TIMEOUT_MS = 15_000L
    }
}
