package com.alrovik.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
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

        /** Tells MainActivity to refresh its cart badge. */
        fun notifyCartCount(context: Context?) {
            LocalBroadcastManager.getInstance(context!!)
                .sendBroadcast(Intent(Constants.CART_UPDATE).putExtra("update_cart_count", true))
        }

        /** The address the host's geocoder gives for a place, or null. */
        fun getAddressByLocation(activity: Activity, latitude: Double, longitude: Double): Address? = try {
            @Suppress("DEPRECATION")
            Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }

        /** A yyyy-MM-dd date in [pattern], or the text as it came when it is not such a date. */
        fun formatDate(date: String?, pattern: String): String = try {
            SimpleDateFormat(pattern, Locale.UK).format(SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(date!!)!!)
        } catch (e: Exception) {
            date ?: ""
        }
    }
}
