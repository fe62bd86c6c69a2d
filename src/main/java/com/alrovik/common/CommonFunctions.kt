package com.alrovik.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class CommonFunctions {
    companion object {
        fun isConnected(context: Context?): Boolean {
            val manager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        fun customProgressDialog(activity: Activity): AlertDialog =
            AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).create()

        fun hideKeyboard(activity: Activity, focused: android.view.View? = null) {
            val view = focused ?: activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }

        /** Tells MainActivity to refresh its cart badge. */
        fun notifyCartCount(context: Context?) {
            LocalBroadcastManager.getInstance(context!!)
                .sendBroadcast(Intent(Constants.CART_UPDATE).putExtra("update_cart_count", true))
        }

        /** A server time in UTC ("2026-03-01T18:30:00.000Z") in the device's zone, as [pattern]; null if unreadable. */
        fun formatTimestampZulu(timestamp: String?, pattern: String): String? {
            if (timestamp == null) return null
            for (input in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
                val parser = SimpleDateFormat(input, Locale.UK).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val date = runCatching { parser.parse(timestamp) }.getOrNull() ?: continue
                return SimpleDateFormat(pattern, Locale.UK).format(date)
            }
            return null
        }

        /** [date] read as [from] and written as [to]; null if unreadable. */
        fun formatDate(date: String?, from: String, to: String): String? {
            val parsed = date?.let { runCatching { SimpleDateFormat(from, Locale.UK).parse(it) }.getOrNull() } ?: return null
            return SimpleDateFormat(to, Locale.UK).format(parsed)
        }
    }
}
