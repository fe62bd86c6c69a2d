package com.alrovik.ui.base

import android.app.Activity
import android.content.Context
import androidx.navigation.NavOptions
import com.alrovik.R
import com.alrovik.data.local.db.AppDatabase
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.PaymentMethod
import com.alrovik.di.AppModule
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.getCurrencySymbol
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.util.Locale

@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application() {

    override fun onCreate() {
        super.onCreate()
        // The companion's fields stay null until this runs. Anything reading them, such as
        // createAndSaveFile through context!!, must run after Application.onCreate.
        context = this
        RESTAURANT_ID = getString(R.string.restaurant_id)
        myPreferences = AppModule.providePreferences(this)
        appDatabase = AppModule.provideDatabase(this)
    }

    companion object {
        var context: Context? = null
        var RESTAURANT_ID: String? = null
        var myPreferences: MyPreferences? = null

        /**
         * The property's JVM getter would clash with getAppDatabase() below, so it is given
         * another name.
         */
        @get:JvmName("appDatabaseValue")
        var appDatabase: AppDatabase? = null
        fun getAppDatabase(): AppDatabase? = appDatabase

        /** The restaurant whose menu is open (delivery or dine-in). */
        var openedRestaurantDetails: BusinessRestaurant? = null
        var isDineInOpen: Boolean = false

        /** The dine-in restaurant's EPOS settings and ways to pay (loaded by the scan and the dine-in history). */
        val dineinSiteSettings = ArrayList<DineinSiteSettings>()
        val paymentMethods = ArrayList<PaymentMethod>()

        /** Today's day name ("Monday" …), matched against the dine-in banquet_day setting. */
        val current_day: String? get() = java.text.SimpleDateFormat("EEEE", Locale.UK).format(java.util.Date())
        var banquetDays: String? = null
        var banquetOrderTypes: String? = null
        var showBanquetPorducts: Boolean = false

        /**
         * Renamed for the same clash, with getCurrencySymbol(); "£" is used while preferences are
         * not set.
         */
        @get:JvmName("currencySymbolValue")
        val currencySymbol: String
            get() = myPreferences?.getCurrencySymbol() ?: "£"
        fun getCurrencySymbol(): String = currencySymbol

        /**
         * Always two decimals with a dot; null becomes "0.00". E.g. 3.5 gives "3.50" and 2.005
         * gives a rounded two-place result.
         */
        fun format(amount: Double?): String = String.format(Locale.UK, "%.2f", amount ?: 0.0)
        /**
         * Widened to Double first; %.2f rounds away the widening error, so 0.1f prints "0.10".
         */
        fun format(amount: Float): String = format(amount.toDouble())

        /** The Stripe publishable key of the site (site settings). */
        fun getStripePublishKey(): String? = myPreferences?.siteSettings?.stripe_publish_key

        /** A copy of [file] in the app's cache (to upload), or null when it cannot be read. */
        fun createAndSaveFile(file: File): File? = try {
            // overwrite = true replaces an earlier copy of the same name instead of throwing
            // FileAlreadyExistsException.
            file.copyTo(File(context!!.cacheDir, file.name), overwrite = true)
        } catch (e: Exception) {
            // Any failure yields null: an unreadable source, a full cache, or context not set yet.
            null
        }

        /**
         * Only one listener is kept; a new one replaces the old.
         */
        private var profileChangeListener: (() -> Unit)? = null
        fun setProfileChangeListener(listener: () -> Unit) {
            profileChangeListener = listener
        }

        /** Signs the user out and opens login with the back stack cleared. */
        fun logout(activity: Activity?) {
            // Preferences are cleared even without an activity; navigation happens only when one
            // is given.
            myPreferences?.logout()
            if (activity != null) {
                // Pops everything up to and including R.id.navigation, so Back from login cannot
                // return to a signed-in screen.
                MainActivity.navController.navigate(
                    R.id.login, null, NavOptions.Builder().setPopUpTo(R.id.navigation, true).build()
                )
            }
        }
    }
}
