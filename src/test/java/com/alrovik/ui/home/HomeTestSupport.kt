package com.alrovik.ui.home

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.data.local.db.AppDatabase
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.google.gson.JsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.concurrent.thread

/** Starts the app up to home (or the postcode screen) on the replacement's data; reads its screens. */
abstract class HomeTestSupport : AppTestSupport() {

    lateinit var activity: MainActivity
    /**
     * A getter rather than a stored value, so every use looks the preferences up again against the
     * application of the test that is running.
     */
    val prefs get() = AppModule.providePreferences(RuntimeEnvironment.getApplication())

    /** Idles the main looper with the clock running (animations, delayed posts) until [condition]. */
    fun settle(condition: () -> Boolean) = waitUntil {
        // Each check moves the looper's clock on by 50 ms, so posts delayed into the future and
        // animations get their turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    fun signIn() = prefs.saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee"))

    /** The app's start with a signed-in user (or a guest, who skips login) and a saved postcode. */
    fun startHome(user: Boolean = true, postcode: Boolean = true): HomeFragment {
        // Written before launch, because the activity reads these preferences as it starts.
        prefs.setWelcomed(true)
        if (postcode) prefs.saveCurrentPostcode(Postcode("SW1A 1AA", "Example Street", "London"))
        if (user) signIn()
        activity = launch().get()
        // Without a user the app stops at login, and home is then opened directly through the nav
        // controller.
        if (!user) {
            settle { destination() == R.id.login }
            MainActivity.navController.navigate(R.id.home)
        }
        // Waits until the menu list holds more than five rows, so callers can find items by title
        // straight away.
        settle { destination() == R.id.home && (screen() as HomeFragment).viewDataBinding!!.rvMenu.adapter!!.itemCount > 5 }
        return home()
    }

    fun home(): HomeFragment = screen() as HomeFragment

    /**
     * The screen or sheet on top is the last fragment in the nav host.
     */
    fun screen(): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    fun restaurant(): JsonObject = backend.data().getAsJsonArray("restaurants")[0].asJsonObject

    /** The list row at [position], laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        settle { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the menu row titled [name] (after the menu's one-second tap guard). */
    fun tapMenu(name: String) {
        // 1100 ms is longer than the menu's one-second guard, so the tap below is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val list = home().viewDataBinding!!.rvMenu
        // The safe call passes over rows that have no title view. If no row matches, first throws
        // NoSuchElementException.
        val position = (0 until list.adapter!!.itemCount).first { row(list, it).findViewById<TextView?>(R.id.tvMenuTitle)?.text == name }
        row(list, position).performClick()
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun latestDialogTitle(): String? = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.findViewById<TextView>(R.id.tvTitle)?.text?.toString()

    /** Runs a Room call off the main thread, as Room requires. */
    fun <T> db(call: (AppDatabase) -> T): T {
        var result: T? = null
        // join waits for the call to finish, so its write to result is visible before result is
        // read below.
        thread { result = call(Application.appDatabase!!) }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
