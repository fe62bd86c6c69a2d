/*
 * Checks the settings tab under Robolectric for both a signed-in user and a guest. It covers which
 * account rows are visible, where each row navigates, and that logout and account deletion act
 * only after the confirm dialog. confirm taps the confirm view of the latest dialog, so it must
 * follow the click that opens that dialog. Deletion is checked against the saved preferences and
 * against the backend's users and user_carts data.
 */
package com.alrovik.profile

import android.view.View
import com.alrovik.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ProfileAreaSupport() {

    private fun confirm() = dialog().findViewById<View>(R.id.tvConfirm).performClick()

    @Test
    fun signedInRowsOpenTheirDestinations() {
        signIn()
        startAt(R.id.settings)
        assertEquals("Settings", text(R.id.tvScreenTitle))
        // Feedback, logout and delete rows are shown to signed-in users; the guest test expects
        // all three to be gone.
        for (row in listOf(R.id.llFeedback, R.id.llLogout, R.id.llDeleteAccount)) assertEquals(View.VISIBLE, view<View>(row).visibility)
        val rows = mapOf(R.id.llNotification to R.id.notification, R.id.llHelp to R.id.main_help,
            R.id.llAbout to R.id.about, R.id.llFeedback to R.id.feedback)
        // Each row is opened and popped back to settings before the next one, so every click
        // starts from the settings screen.
        for ((row, target) in rows) {
            view<View>(row).performClick()
            waitUntil { destination() == target }
            back(R.id.settings)
        }
    }

    @Test
    fun guestSeesNoAccountRowsAndHelpAsksForLogin() {
        startAsGuestAt(R.id.settings)
        waitUntil { destination() == R.id.settings }
        for (row in listOf(R.id.llFeedback, R.id.llLogout, R.id.llDeleteAccount)) assertEquals(View.GONE, view<View>(row).visibility)
        view<View>(R.id.llHelp).performClick()
        // Help sends a guest to login instead of the help screen.
        waitUntil { destination() == R.id.login }
    }

    @Test
    fun logoutAfterConfirmSignsOut() {
        signIn()
        startAt(R.id.settings)
        view<View>(R.id.llLogout).performClick()
        // Cancel leaves the user signed in; the next click opens a fresh dialog for confirm.
        dialog().findViewById<View>(R.id.tvCancel).performClick()
        assertTrue(prefs.loggedInUserDetails != null)
        view<View>(R.id.llLogout).performClick()
        confirm()
        waitUntil { destination() == R.id.login }
        assertNull(prefs.loggedInUserDetails)
        assertEquals("Logout successfully", toast())
    }

    @Test
    fun deleteAccountDeletesTheOnlineCartAndTheAccount() {
        signIn()
        startAt(R.id.settings)
        view<View>(R.id.llDeleteAccount).performClick()
        confirm()
        waitUntil { destination() == R.id.login }
        assertNull(prefs.loggedInUserDetails)
        // Deletion removes user 101 from the backend and drops its user_carts entry, not only the
        // local login.
        assertNull(user("101"))
        assertNull(synchronized(backend.data()) { backend.data().getAsJsonObject("user_carts").get("101") })
    }
}
