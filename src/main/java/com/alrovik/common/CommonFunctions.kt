package com.alrovik.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Date
import java.util.TimeZone

class CommonFunctions {
    companion object {
        fun isConnected(context: Context?): Boolean {
            // The context must not be null; the !! throws otherwise.
            val manager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or one that is not yet connected, counts as offline.
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * Not cancelable by back or outside taps, so the caller must dismiss it.
         */
        fun customProgressDialog(activity: Activity): AlertDialog =
            AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).create()

        fun hideKeyboard(activity: Activity, focused: android.view.View? = null) {
            // With no view passed and nothing focused there is no window token to use, so this
            // does nothing.
            val view = focused ?: activity.currentFocus ?: return
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }

        /** How complete a profile is: each of name, surname, e-mail, phone and picture counts 20 %. */
        fun getProfilePercentage(user: com.alrovik.data.model.UserDetails): Int =
            listOf(user.first_name, user.last_name, user.email, user.phone_number, user.image_url)
                .count { !com.alrovik.utils.Validators.isNullOrEmpty(it) } * 20
        /** Joins the parts into one text; missing parts count as empty. */
        fun StringAppender(vararg parts: String?): String = parts.joinToString("") { it ?: "" }
        /** [date] written in [from] rewritten in [to]; null when it does not parse. */
        fun formatDate(date: String?, from: String, to: String): String? = try {
            // Locale.UK keeps month and day names in English whatever the device language. A null
            // or unparseable [date] ends up in the catch.
            SimpleDateFormat(to, Locale.UK).format(SimpleDateFormat(from, Locale.UK).parse(date!!)!!)
        } catch (e: Exception) {
            null
        }

        /** [millis] written with [pattern] in UTC (the server's time zone). */
        fun formatMili(millis: Long, pattern: String): String =
            SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

        /**
         * A server time ("2026-12-09T10:05:00.000000Z", or with an offset such as "+0000"; no zone
         * means UTC) written with [pattern] in the device's time zone; "" when there is none.
         */
        fun formatTimestampZulu(value: String?, pattern: String): String {
            // Seconds are optional, and fractional digits of any length are matched and dropped,
            // so the result is to the second. The zone is Z, ±hhmm or ±hh:mm.
            val m = Regex("""^(\d{4}-\d{2}-\d{2})[T ](\d{2}):(\d{2})(?::(\d{2}))?(?:\.\d+)?\s*(Z|[+-]\d{2}:?\d{2})?""")
                .find(value?.trim() ?: return "") ?: return ""
            val (day, hour, minute, second, zone) = m.destructured
            // Both "+0530" and "+05:30" become "GMT+05:30": substring(0, 3) keeps the sign and
            // hours, and takeLast(2) keeps the minutes.
            val offset = if (zone.isEmpty() || zone == "Z") "UTC" else "GMT" + zone.substring(0, 3) + ":" + zone.takeLast(2)
            val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone(offset) }
            // Missing seconds read as 00, so "10:05" parses as 10:05:00.
            val date = parser.parse("$day $hour:$minute:${second.ifEmpty { "00" }}") ?: return ""
            // No time zone is set here, so the output uses the device's default zone.
            return SimpleDateFormat(pattern, Locale.US).format(date)
        }

        /** As [formatMili], in capitals ("06:30 PM"). */
        fun formatMiliWithCaps(millis: Long, pattern: String): String? = formatMili(millis, pattern).uppercase(Locale.UK)

        /** Today as yyyy-MM-dd. */
        fun getToday(): String? = formatMili(System.currentTimeMillis(), "yyyy-MM-dd")

        /** [date] read in [pattern]; null when it does not parse. */
        fun convertStringDateToDate(date: String, pattern: String): java.util.Date? = try {
            // Unparseable text throws ParseException, which becomes null.
            SimpleDateFormat(pattern, Locale.UK).parse(date)
        } catch (e: Exception) {
            null
        }

        /** Tells MainActivity to refresh its cart badge. */
        fun notifyCartCount(context: Context?) {
            // Only receivers registered with LocalBroadcastManager in this process get this. A
            // null context throws on !!.
            LocalBroadcastManager.getInstance(context!!)
                .sendBroadcast(Intent(Constants.CART_UPDATE).putExtra("update_cart_count", true))
        }

        /** The address the host's geocoder gives for a place, or null. */
        fun getAddressByLocation(activity: Activity, latitude: Double, longitude: Double): Address? = try {
            // This form blocks until the lookup ends. An IOException or an empty result gives
            // null.
            @Suppress("DEPRECATION")
            Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        }

        /** A yyyy-MM-dd date in [pattern], or the text as it came when it is not such a date. */
        fun formatDate(date: String?, pattern: String): String = try {
            // A null date throws on !!, and the catch turns it into "".
            SimpleDateFormat(pattern, Locale.UK).format(SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(date!!)!!)
        } catch (e: Exception) {
            date ?: ""
        }
    }
}
