/*
 * Small helpers for toasts, null strings, the no-connection screen and the currency symbol. Each
 * extension has a plain-function twin for callers that pass the value as an argument.
 */
package com.alrovik.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.alrovik.common.Constants
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.ui.nointernet.NoInternetActivity

fun String?.showToast(context: Context) {
    // Nothing is shown for null, blank or the text "null", the same cases Validators.isNullOrEmpty
    // rejects.
    if (!Validators.isNullOrEmpty(this)) Toast.makeText(context, this, Toast.LENGTH_SHORT).show()
}

@JvmName("showToastMessage")
fun showToast(message: String?, context: Context) = message.showToast(context)

fun String?.toNonNullString(): String = this ?: ""

@JvmName("toNonNullStringOf")
fun toNonNullString(value: String?): String = value.toNonNullString()

/** Opens the no-connection screen. */
fun noInternet(activity: Activity?) {
    activity?.startActivityForResult(Intent(activity, NoInternetActivity::class.java), Constants.CODE_NO_INTERNET)
}

/** The current restaurant's currency symbol, or the site settings' one. */
fun MyPreferences.getCurrencySymbol(): String =
    currentRestaurantDetail?.currency_symbol ?: siteSettings?.currency_symbol ?: "£"

@JvmName("currencySymbolOf")
fun getCurrencySymbol(preferences: MyPreferences): String = preferences.getCurrencySymbol()
/** Opens the no-connection screen; the receiver form of [noInternet]. */
@JvmName("noInternetFrom")
fun Activity?.noInternet() = noInternet(this)
