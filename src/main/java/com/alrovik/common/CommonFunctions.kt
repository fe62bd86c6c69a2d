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

        /** [date] written in [from] rewritten in [to]; null when it does not parse. */
        fun formatDate(date: String?, from: String, to: String): String? = try {
            SimpleDateFormat(to, Locale.UK).format(SimpleDateFormat(from, Locale.UK).parse(date!!)!!)
        } catch (e: Exception) {
            null
        }

        /** Tells MainActivity to refresh its cart badge. */
        fun notifyCartCount(context: Context?) {
            LocalBroadcastManager.getInstance(context!!)
                .sendBroadcast(Intent(Constants.CART_UPDATE).putExtra("update_cart_count", true))
        }
    }
}
