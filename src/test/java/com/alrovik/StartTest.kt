/*
 * Robolectric tests of the app's start flow: each test seeds preferences and edits the JSON held
 * by backend.data() under that object's lock, launches MainActivity, then waits for the
 * destination the start-up checks pick, such as welcome, login, update, maintenance, postcode,
 * home or profile edit. Later assertions read preferences, views, MainActivity's static bars and
 * badges, or the intents the activity started. Some tests launch more than once, so a later launch
 * sees whatever earlier launches stored in preferences. A backend edit must come before the launch
 * or click whose request is meant to see it.
 */
package com.alrovik

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.alrovik.common.Constants
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.nointernet.NoInternetActivity
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    /**
     * A getter rather than a stored value, so every read fetches the application of the test that
     * is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter: preferences are provided again on each use, so writes made here and by the
     * app land in the same store.
     */
    private val preferences get() = AppModule.providePreferences(context)

    /**
     * Stores user 101 as signed in; lastName is nullable so a test can sign in a user without a
     * last name.
     */
    private fun signIn(lastName: String? = "Lee") =
        preferences.saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = lastName))

    /**
     * Edits backend JSON under the lock of backend.data(); "gallery" resolves to the first
     * restaurant's gallery object, any other section to a top-level object of that name. Booleans
     * and numbers need different JsonPrimitive constructors, and any other value type fails the
     * Number cast with ClassCastException.
     */
    private fun set(section: String, key: String, value: Any) = synchronized(backend.data()) {
        val target = if (section == "gallery") backend.data().getAsJsonArray("restaurants")[0].asJsonObject.getAsJsonObject("gallery")
        else backend.data().getAsJsonObject(section)
        target.add(key, if (value is Boolean) JsonPrimitive(value) else JsonPrimitive(value as Number))
    }

    @Test
    fun firstRunShowsWelcomeThenTheStartGoesOnToLogin() {
        // launch returns an activity controller; get() yields the MainActivity it drives.
        val activity = launch().get()
        waitUntil { destination() == R.id.welcome }
        // Clicking "get started" on the welcome screen must mark the user welcomed and move on to
        // login.
        activity.findViewById<View>(R.id.tvGetStarted).performClick()
        waitUntil { destination() == R.id.login }
        assertTrue(preferences.isWelcomed)
        // The restaurant detail and site settings were saved from the backend during the start, so
        // both are present by the time login shows.
        assertEquals("Alrovik Kitchen", preferences.currentRestaurantDetail!!.restaurant_name)
        assertEquals("£", preferences.siteSettings!!.currency_symbol)
    }

    @Test
    fun newerAppVersionOpensUpdateWhoseTextOpensTheStore() {
        // Being welcomed skips the welcome screen, so the remote version check decides the route.
        preferences.setWelcomed(true)
        set("gallery", "android_restaurant_app_version", 2.5)
        val activity = launch().get()
        waitUntil { destination() == R.id.update_app }
        activity.findViewById<View>(R.id.tvUpdate).performClick()
        // nextStartedActivity is the intent the update text started, expected to view the store
        // page.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://play.google.com/store/apps/details"))
    }

    @Test
    fun maintenanceShowsUntilRefreshFindsItOver() {
        preferences.setWelcomed(true)
        set("remote_config", "is_in_maintenance", true)
        val activity = launch().get()
        waitUntil { destination() == R.id.maintenance }
        // In maintenance the toolbar and the static bottom navigation are both hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlToolbar).visibility)
        assertEquals(View.GONE, MainActivity.bottomNavigationView!!.visibility)
        set("remote_config", "is_in_maintenance", false)
        // The flag was cleared above, so refresh asks the backend again and this time the start
        // goes on to login.
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        waitUntil { destination() == R.id.login }
    }

    @Test
    fun refreshGoesToUpdateWhenTheRemoteVersionIsAboveSix() {
        preferences.setWelcomed(true)
        set("remote_config", "is_in_maintenance", true)
        val activity = launch().get()
        waitUntil { destination() == R.id.maintenance }
        set("remote_config", "is_in_maintenance", false)
        set("remote_config", "app_verion_individual", 6.1)
        // Maintenance is off but the remote version is now 6.1, so refresh must route to the
        // update screen instead of login.
        activity.findViewById<View>(R.id.btnRefresh).performClick()
        waitUntil { destination() == R.id.update_app }
    }

    @Test
    fun failedSiteSettingsOrProfileRefreshGoOnFromWhatAnEarlierStartStored() {
        preferences.setWelcomed(true)
        // The first launch stores site settings in preferences.
        launch()
        waitUntil { destination() == R.id.login }
        // With site settings gone from the backend, the second launch must still reach login from
        // what the first launch stored.
        synchronized(backend.data()) { backend.data().remove("site_settings") }
        launch()
        waitUntil { destination() == R.id.login }

        // Signed in with a saved postcode, the expected route becomes home.
        signIn()
        preferences.saveCurrentPostcode(Postcode(post_code = "SW1A 1AA"))
        backend.stop() // the profile refresh fails while the device is online
        launch()
        waitUntil { destination() == R.id.home }
    }

    @Test
    fun splashRoutesBySignedInUserPostcodeAndNames() {
        preferences.setWelcomed(true)
        signIn()
        launch()
        // Signed in but with no postcode saved, the start stops at the postcode screen.
        waitUntil { destination() == R.id.postcode }
        preferences.saveCurrentPostcode(Postcode(post_code = "SW1A 1AA"))
        launch()
        waitUntil { destination() == R.id.home }
        // Only the backend's user record loses its last name; the locally saved one stays "Lee",
        // so the move to profile edit comes from the refreshed profile.
        synchronized(backend.data()) { backend.data().getAsJsonArray("users")[0].asJsonObject.addProperty("last_name", "") }
        launch()
        waitUntil { destination() == R.id.profile_edit }
        // The profile edit screen is opened with fromAuth set to true.
        assertTrue(MainActivity.navController.currentBackStackEntry!!.arguments!!.getBoolean("fromAuth"))
    }

    @Test
    fun barsTitleBadgesAndToastFollowTheAppState() {
        preferences.setWelcomed(true)
        val activity = launch().get()
        waitUntil { destination() == R.id.login }
        assertEquals(View.GONE, MainActivity.bottomNavigationView!!.visibility)
        // The first navigation is posted through runOnUiThread; the later one calls navigate
        // directly.
        activity.runOnUiThread { MainActivity.navController.navigate(R.id.wallet) }
        waitUntil { destination() == R.id.wallet }
        assertEquals(View.VISIBLE, MainActivity.rlToolbar!!.visibility)
        assertEquals("Wallet", activity.findViewById<TextView>(R.id.tvScreenTitle).text)
        MainActivity.navController.navigate(R.id.home)
        waitUntil { destination() == R.id.home }
        assertEquals(View.GONE, MainActivity.rlToolbar!!.visibility)
        assertEquals(View.VISIBLE, MainActivity.bottomNavigationView!!.visibility)

        // Writes a cart row straight into the Room database with quantity 2, so the badge expected
        // after the cart broadcast reads "2".
        Application.appDatabase!!.openHelper.writableDatabase.execSQL(
            "INSERT INTO cart_items (menu_name, quantity, total, addon_price, menu_price) VALUES (?, ?, ?, 0, 4)", arrayOf<Any>("Naan", 2, 8.0)
        )
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        // The update_cart_count extra asks MainActivity to recount the cart and show the badge.
        broadcasts.sendBroadcast(Intent(Constants.CART_UPDATE).putExtra("update_cart_count", true))
        waitUntil { MainActivity.tvCartItemsCountBadge!!.visibility == View.VISIBLE }
        assertEquals("2", MainActivity.tvCartItemsCountBadge!!.text.toString())

        broadcasts.sendBroadcast(Intent(Constants.CHAT_COUNT_UPDATE).putExtra("count", 3))
        broadcasts.sendBroadcast(Intent(Constants.TOAST_UPDATE).putExtra("message", "Order placed"))
        waitUntil { activity.findViewById<View>(R.id.llToastMessage).visibility == View.VISIBLE }
        assertEquals("Order placed", activity.findViewById<TextView>(R.id.tvToastMessage).text)
        // The bottom navigation's first child holds the menu items; the item at index 3 carries
        // the chat badge.
        val chatItem = (MainActivity.bottomNavigationView!!.getChildAt(0) as ViewGroup).getChildAt(3)
        val chatBadge = chatItem.findViewById<TextView>(R.id.tvNotification_Badge)
        assertEquals(View.VISIBLE, chatBadge.visibility)
        assertEquals("3", chatBadge.text.toString())
    }

    @Test
    fun sessionOutSignsOutAndShowsLoginAlone() {
        preferences.setWelcomed(true)
        signIn()
        preferences.saveCurrentPostcode(Postcode(post_code = "SW1A 1AA"))
        val activity = launch().get()
        waitUntil { destination() == R.id.home }
        // A SESSION_OUT broadcast must sign the user out and move to login.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("SESSION_OUT"))
        waitUntil { destination() == R.id.login }
        assertEquals(null, preferences.loggedInUserDetails)
        // popBackStack returning false shows login is the only entry left on the back stack.
        assertEquals(false, MainActivity.navController.popBackStack())
    }

    @Test
    fun launchExtrasOpenTheirScreenAndTheTokenIsUploaded() {
        preferences.setWelcomed(true)
        signIn()
        preferences.setUserFCMToken("device-token-1")
        // Launch extras destination "orderView" with order_id "7" are expected to open the receipt
        // with argument orderId "7".
        launch(Intent(context, MainActivity::class.java).putExtra("destination", "orderView").putExtra("order_id", "7"))
        waitUntil { destination() == R.id.order_receipt }
        assertEquals("7", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("orderId"))
        // The FCM token saved before launch must reach the backend's user record; checked under
        // the data lock while polling.
        waitUntil { synchronized(backend.data()) { backend.data().getAsJsonArray("users")[0].asJsonObject.get("fcm_token")?.asString == "device-token-1" } }
    }

    @Test
    fun failedRequestWithoutConnectionOpensNoInternet() {
        preferences.setWelcomed(true)
        // Both the backend and the network are down, so a failed request must lead to
        // NoInternetActivity.
        backend.stop()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = launch().get()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // NoInternetActivity is started for a result; the assertion checks the component of that
        // intent.
        assertEquals(NoInternetActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }
}
