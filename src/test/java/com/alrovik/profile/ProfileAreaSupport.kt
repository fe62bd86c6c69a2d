/*
 * Shared base for the profile, settings and credit tests. It resets shared app state before each
 * test, then starts MainActivity either signed in or as a guest. Its helpers read the current
 * destination's views, the latest dialog and toast, and backend users. A test calls signIn before
 * startAt, because startAt waits for home. The view helpers work only after startAt or
 * startAsGuestAt has set activity. List rows are read by laying the RecyclerView out by hand, so
 * titles and tapRow see every row that lays out.
 */
package com.alrovik.profile

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.data.adapter.FaqAdapter
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.google.gson.JsonObject
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers of the profile, settings, credit and help tests. */
abstract class ProfileAreaSupport : AppTestSupport() {

    /**
     * A getter, so each use asks AppModule for the preferences of the current Robolectric
     * application.
     */
    val prefs get() = AppModule.providePreferences(RuntimeEnvironment.getApplication())
    /**
     * Set by startAt or startAsGuestAt; screen and every helper built on it fail before then.
     */
    lateinit var activity: MainActivity

    @Before
    fun resetShared() {
        // These values are reached through their types and so outlive a single test; clearing
        // openedRestaurantDetails matters because startAt waits for it to become non-null again.
        Application.openedRestaurantDetails = null
        FaqAdapter.enable = true
        // Both flags are saved before launch so every test starts from the same preferences.
        prefs.setWelcomed(true)
        prefs.setPostcodeSkipped(true)
    }

    /**
     * Saves user 101 as the logged-in user; the backend user with that id is the one user() reads.
     */
    fun signIn() = prefs.saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee"))

    /** Starts the app (signed in: up to home) and opens [tab] of the bottom bar, as the user would. */
    fun startAt(tab: Int) {
        activity = launch().get()
        // Home counts as ready only once restaurant details are set again, so the tab switch does
        // not race the first load.
        waitUntil { destination() == R.id.home && Application.openedRestaurantDetails != null }
        MainActivity.bottomNavigationView!!.selectedItemId = tab
        waitUntil { destination() == tab }
    }

    /** A guest going to [id] (no bottom bar before login). */
    fun startAsGuestAt(id: Int) {
        activity = launch().get()
        waitUntil { destination() == R.id.login }
        // Navigation goes straight through the controller, and idling the main looper runs the
        // pending transaction before the caller inspects the screen.
        MainActivity.navController.navigate(id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The nav host's primary navigation fragment is the current destination's fragment, so screen
     * follows each navigation.
     */
    fun screen(): Fragment = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!

    /**
     * Searches only the current destination's view tree, not dialogs.
     */
    fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    /** The list's rows, laid out. */
    fun rows(id: Int): List<View> {
        val rv = view<RecyclerView>(id)
        // An exact 1080 width and an unbounded height let the list place rows past a screen's
        // worth, so childCount covers the rows read below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun titles(id: Int) = rows(id).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    /**
     * Throws NoSuchElementException when no row has exactly that title.
     */
    fun tapRow(id: Int, title: String) = rows(id).first { it.findViewById<TextView>(R.id.tvTitle).text == title }.performClick()

    /**
     * Pops one entry, then waits until [to] is the current destination.
     */
    fun back(to: Int) {
        MainActivity.navController.popBackStack()
        waitUntil { destination() == to }
    }

    /**
     * Robolectric's record of the most recently shown dialog.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Looks up the backend user by string id under the data lock; returns null once the user is
     * gone, as after account deletion.
     */
    fun user(id: String = "101"): JsonObject? = synchronized(backend.data()) {
        backend.data().getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
    }
}
