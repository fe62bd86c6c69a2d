/*
 * Checks the signed-in profile tab under Robolectric. It covers the header's name, completion and
 * balances, which menu rows show for given restaurant and site settings, where each row navigates,
 * the wallet's card list, and the avatar flow through the edit-photo chooser. openProfile waits
 * for the points text and all eight rows before a test acts. Backend settings are edited under the
 * data lock before startAt, so the first load sees them. The gallery path returns a registered
 * content stream as an activity result, and the uploaded URL is compared across the backend user
 * and the saved preferences.
 */
package com.alrovik.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.alrovik.R
import com.alrovik.data.model.PaymentMethod
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class ProfileTest : ProfileAreaSupport() {

    /**
     * The full menu when every option is on, in display order; openProfile waits for this many
     * rows.
     */
    private val allRows = listOf("My Details", "Order History", "Dine in History", "Reservation History", "Address Book",
        "Rewards", "Wallet", "Credit")

    private fun openProfile() {
        signIn()
        startAt(R.id.profile)
        // Waiting on both the points text and the row count keeps assertions from reading a
        // half-loaded header or list.
        waitUntil { text(R.id.tvPoints).isNotEmpty() && titles(R.id.rvProfile).size == allRows.size }
    }

    @Test
    fun loggedOutProfileOpensLogin() {
        startAsGuestAt(R.id.profile)
        // The guest lands on login with profile left below it on the back stack.
        waitUntil { destination() == R.id.login && MainActivity.navController.previousBackStackEntry?.destination?.id == R.id.profile }
    }

    @Test
    fun headerAndMenuRowsOpenTheirDestinations() {
        openProfile()
        assertEquals("Hi, Sam Lee", text(R.id.tvUserProfilename))
        // Without a photo the profile reports 80%, and the progress bar holds the same 80.
        assertEquals("Profile is 80% completed", text(R.id.tvProfileCompletion))
        assertEquals(80, view<android.widget.ProgressBar>(R.id.pbTime).progress)
        assertEquals("£20.00", text(R.id.tvCurrency))
        assertEquals("120.0", text(R.id.tvPoints))
        assertEquals(allRows, titles(R.id.rvProfile))
        // Paired by position with allRows; Order History and Dine in History both lead to
        // order_history and differ only in the isDineIn argument.
        val targets = listOf(R.id.profile_edit, R.id.order_history, R.id.order_history, R.id.reservation_history,
            R.id.address_book, R.id.rewards, R.id.wallet, R.id.credit)
        for ((title, target) in allRows.zip(targets)) {
            // The list may be rebuilt after each back, so its rows are awaited again before the
            // next tap.
            waitUntil { titles(R.id.rvProfile).size == allRows.size }
            tapRow(R.id.rvProfile, title)
            waitUntil { destination() == target }
            if (target == R.id.order_history) {
                assertEquals(title == "Dine in History", MainActivity.navController.currentBackStackEntry!!.arguments!!.getBoolean("isDineIn"))
            }
            back(R.id.profile)
        }
    }

    @Test
    fun menuRowsFollowRestaurantAndSiteSettings() {
        synchronized(backend.data()) {
            // These referral and restaurant edits leave five rows: Dine in History, Reservation
            // History and Rewards drop out, while Wallet and Credit remain.
            backend.data().getAsJsonObject("referral_settings").addProperty("referral_option", "no")
            backend.data().getAsJsonArray("restaurants")[0].asJsonObject.apply {
                addProperty("dine_in", false); addProperty("restaurant_booktable", "no"); addProperty("wallet_payment", "no"); addProperty("dinein_wallet_payment", "yes")
            }
        }
        signIn()
        startAt(R.id.profile)
        waitUntil { titles(R.id.rvProfile).size == 5 }
        assertEquals(listOf("My Details", "Order History", "Address Book", "Wallet", "Credit"), titles(R.id.rvProfile))

        // With wallet_available off, Credit disappears; this is checked after leaving to home and
        // selecting the tab again, so the profile builds its rows afresh.
        prefs.saveSiteSettings(prefs.siteSettings!!.apply { wallet_available = "no" })
        back(R.id.home)
        MainActivity.bottomNavigationView!!.selectedItemId = R.id.profile
        waitUntil { destination() == R.id.profile && text(R.id.tvPoints).isNotEmpty() }
        waitUntil { titles(R.id.rvProfile) == listOf("My Details", "Order History", "Address Book", "Wallet") }
    }

    /** Edit photo, "Choose from Gallery", a picked image: uploaded, the profile complete. */
    private fun pickFromGallery() {
        val uri = Uri.parse("content://com.alrovik.test/avatar.jpg")
        // Registering the stream lets the app open this content URI and read its bytes as the
        // picked image.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("jpeg-bytes".toByteArray()))
        view<View>(R.id.llEditProfile).performClick()
        chooseItem("Choose from Gallery")
        // Answers the activity the app started for a result with RESULT_OK and the URI, as a
        // gallery pick would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A stored photo lifts completion from 80% to 100%.
        waitUntil { text(R.id.tvProfileCompletion) == "Profile is 100% completed" }
    }

    @Test
    fun avatarIsPickedUploadedShownAndRemoved() {
        openProfile()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        pickFromGallery()

        val url = user()!!["image_url"].asString
        // The backend stores the upload under user 101's path, and the same URL is saved into the
        // logged-in user details.
        assertTrue(url.contains("/uploads/users/101/"))
        assertEquals(url, prefs.loggedInUserDetails!!.image_url)
        assertEquals(View.GONE, view<View>(R.id.tvCompleteProfile).visibility)

        view<View>(R.id.llEditProfile).performClick()
        chooseItem("Remove profile picture")
        waitUntil { text(R.id.tvProfileCompletion) == "Profile is 80% completed" }
        // Removing the photo sets the backend field to an empty string, while the saved details
        // hold null and completion drops back to 80%.
        assertEquals("", user()!!["image_url"].asString)
        assertEquals(null, prefs.loggedInUserDetails!!.image_url)
        assertEquals(View.VISIBLE, view<View>(R.id.tvCompleteProfile).visibility)
    }

    @Test
    fun walletListsTheSavedCardsWithTheDefaultMarked() {
        // Saving pm_101_mc as the default marks the second card, **** 4444, and leaves **** 4242
        // unmarked.
        prefs.saveDefaultPaymentMethod(PaymentMethod().apply { type = "Stripe"; stripe_token_id = "pm_101_mc" })
        openProfile()
        tapRow(R.id.rvProfile, "Wallet")
        waitUntil { destination() == R.id.wallet && rows(R.id.rvCards).size == 2 }
        val cards = rows(R.id.rvCards)
        assertEquals(listOf("**** 4242", "**** 4444"), titles(R.id.rvCards))
        assertFalse(cards[0].findViewById<View>(R.id.tvDefault).isShown)
        assertEquals(View.VISIBLE, cards[1].findViewById<View>(R.id.tvDefault).visibility)
    }

    @Test
    fun galleryPhotoNeedsNoCameraPermission() {
        openProfile()
        // Camera permission is denied here, yet the gallery pick still uploads, so that path does
        // not depend on it.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        pickFromGallery()
        assertTrue(user()!!["image_url"].asString.contains("/uploads/users/101/"))
    }

    @Test
    fun editPhotoBeforeTheProfileHasLoadedDoesNothing() {
        signIn()
        activity = launch().get()
        waitUntil { destination() == R.id.home && Application.openedRestaurantDetails != null }
        // Stopping the backend after home has loaded makes the profile load fail; waiting for the
        // hidden loader and a toast confirms the failure.
        backend.stop()
        MainActivity.bottomNavigationView!!.selectedItemId = R.id.profile
        waitUntil { destination() == R.id.profile && view<View>(R.id.llLoading).visibility == View.GONE && toast() != null }
        view<View>(R.id.llEditProfile).performClick()
        assertEquals(R.id.profile, destination())
        // The tap neither navigates nor starts an activity for a result.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
    }

    private fun chooseItem(label: String) {
        val list: ListView = (dialog() as AlertDialog).listView
        // Finds the option by its label, so the chooser's item order does not matter; throws when
        // no item matches.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == label }
        // performItemClick needs a row view, so one is built from the adapter; idling the looper
        // then runs whatever the click posted.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
