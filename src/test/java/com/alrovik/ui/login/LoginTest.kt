/*
 * Starts the app at its login screen and drives sign-in, the sign-up and skip links, Google
 * sign-in, the phone/e-mail verification screen and the forgot-password sheet. The test backend's
 * JSON data is changed before launch with store and read afterwards with user and code, both under
 * a lock on that data object, as is every other read of it here. Screens are read through v, which
 * always looks at the top fragment of the nav host, so a bottom sheet counts as the screen on top.
 * Outcomes are checked through the destination, the latest toast, saved preferences, the Room cart
 * and the backend's records.
 */
package com.alrovik.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.backend.Backend
import com.alrovik.data.model.Postcode
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread

/** Login, the phone/e-mail verification screen and the forgot-password sheet, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestSupport() {

    private val prefs by lazy { AppModule.providePreferences(RuntimeEnvironment.getApplication()) }
    private lateinit var activity: MainActivity

    /**
     * Runs before every test, so that launching is expected to land on login as startAtLogin waits
     * for.
     */
    @Before
    fun welcomed() = prefs.setWelcomed(true)

    private fun startAtLogin() {
        activity = launch().get()
        // Every test that touches the login form comes through here first.
        waitUntil { destination() == R.id.login }
    }

    /**
     * Looks up a user record by id in the backend's users array; callers wrap it in store or in a
     * synchronized block.
     */
    private fun user(id: String): JsonObject = Backend.findById(backend.data().getAsJsonArray("users"), id)
    private fun store(change: JsonObject.() -> Unit) = synchronized(backend.data()) { backend.data().change() }
    /**
     * Reads the code stored for a user under a purpose such as verify or reset; it throws if none
     * is stored, so callers read it only after the send has been seen.
     */
    private fun code(userId: String, purpose: String) = synchronized(backend.data()) {
        backend.data().getAsJsonObject("otp_codes").getAsJsonObject(userId).get(purpose).asString
    }

    /** A view of the screen or sheet on top. */
    private fun <T : View> v(id: Int): T {
        // The last child of the host's fragment manager is the screen or bottom sheet shown last;
        // requireView throws if its view is not created yet.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.fragments.last().requireView().findViewById(id)
    }

    private fun type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun click(id: Int) = v<View>(id).performClick()
    private fun signIn(email: String, password: String) {
        type(R.id.etEmail, email)
        type(R.id.etPassword, password)
        click(R.id.btnSignIn)
    }

    /**
     * A postcode is saved before launch so that a successful sign-in is expected to end on home.
     */
    private fun signInAtHome() {
        prefs.saveCurrentPostcode(Postcode("SW1A 1AA"))
        startAtLogin()
        signIn("sam@example.com", "secret1")
        waitUntil { destination() == R.id.home }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The one-element array holds the count written by the worker thread, and join makes that
     * write visible here; the query runs off the main thread because Room refuses main-thread
     * queries.
     */
    private fun cartItems() = arrayOf(0).also { thread { it[0] = Application.appDatabase!!.cartDao().cartSummary.items }.join() }[0]

    @Test
    fun signInSavesUserMergesThisRestaurantsCartAndGoesHome() {
        signInAtHome()
        assertEquals(101, prefs.loggedInUserDetails!!.id)
        assertEquals("07700900001", prefs.loggedInUserDetails!!.phone_number)
        waitUntil { cartItems() == 2 } // the Margherita x2 of restaurant 1; the other restaurant's item stays out
        // Waits a little longer and checks again, so a late extra merge that raised the count past
        // 2 would be caught.
        Thread.sleep(200)
        assertEquals(2, cartItems())
    }

    @Test
    fun signInRefusesBadInput() {
        startAtLogin()
        // Empty e-mail, malformed e-mail and empty password are flagged on the fields at once with
        // no wait, while wrong credentials and a blocked account come back from the server as
        // toasts, hence the waits.
        signIn("", "secret1")
        assertEquals("Please enter email", v<EditText>(R.id.etEmail).error)
        signIn("sam@example", "secret1")
        assertEquals("Please enter valid email", v<EditText>(R.id.etEmail).error)
        signIn("sam@example.com", "")
        assertEquals("Please enter password", v<EditText>(R.id.etPassword).error)
        signIn("sam@example.com", "wrong")
        waitUntil { toast() == "Invalid email or password" }
        signIn("blocked@example.com", "secret2")
        waitUntil { toast() == "Sorry, this account is blocked, Please login with another account" }
        // After every refusal nobody is signed in and the screen stays on login.
        assertNull(prefs.loggedInUserDetails)
        assertEquals(R.id.login, destination())
    }

    @Test
    fun missingPhoneOpensProfileEdit() {
        // An empty phone number on the server turns a good sign-in into profile editing, marked
        // with fromAuth.
        store { user("101").addProperty("phone_number", "") }
        startAtLogin()
        signIn("sam@example.com", "secret1")
        waitUntil { destination() == R.id.profile_edit }
        assertEquals(true, MainActivity.navController.currentBackStackEntry!!.arguments!!.getBoolean("fromAuth"))
    }

    @Test
    fun skipIsRememberedAndOpensPostcode() {
        startAtLogin()
        click(R.id.tvSkip)
        waitUntil { destination() == R.id.postcode }
        assertTrue(prefs.isLoginSkipped)
    }

    @Test
    fun signUpOpensItsDestination() {
        startAtLogin()
        click(R.id.tvSignUp)
        waitUntil { destination() == R.id.signup }
    }

    @Test
    fun googleButtonOnlyWhenTheRestaurantAllowsIt() {
        // With google_login set to "n" the button is gone and the "or" divider is invisible, still
        // keeping its space.
        store { getAsJsonArray("restaurants")[0].asJsonObject.addProperty("google_login", "n") }
        startAtLogin()
        assertEquals(View.GONE, v<View>(R.id.gplusButton).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.tvOr).visibility)
    }

    @Test
    fun googleSignsInOnlyWithTheSignInAnswer() {
        startAtLogin()
        assertEquals(View.VISIBLE, v<View>(R.id.gplusButton).visibility)
        click(R.id.gplusButton)
        // The tap starts an activity for result whose intent carries the Google sign-in action.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", asked.intent.action)
        // Two seconds with no answer must neither sign anyone in nor leave login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(prefs.loggedInUserDetails)
        assertEquals(R.id.login, destination())
        // the answer the sign-in service would give: a new account is made on the server
        val answer = Intent().putExtra("googleSignInAccount", GoogleSignInAccount("g-77", "kim@example.com", "Kim", "Park"))
        // Delivering the result with the asked intent matches it to the pending request.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer)
        waitUntil { destination() == R.id.profile_edit } // the new account has no phone number yet
        assertEquals("kim@example.com", prefs.loggedInUserDetails!!.email)
        // The server stored the Google id as social_id on the new user, found by e-mail.
        assertEquals("g-77", synchronized(backend.data()) { Backend.findBy(backend.data().getAsJsonArray("users"), "email", "kim@example.com").get("social_id").asString })
    }

    @Test
    fun phoneVerificationAfterSignIn() {
        // With signup_verify on and the user unverified, a good sign-in goes to the verification
        // screen, which sends a code at once and keeps Send disabled while its timer runs.
        store {
            getAsJsonObject("site_settings").addProperty("signup_verify", "1")
            user("101").addProperty("phone_verify", "false")
        }
        startAtLogin()
        signIn("sam@example.com", "secret1")
        waitUntil { destination() == R.id.phone_email_verify && toast() == "A verification code has been sent" }
        assertEquals("07700900001", v<EditText>(R.id.etType).text.toString())
        assertEquals(View.VISIBLE, v<View>(R.id.llAfterOtpSend).visibility)
        assertFalse(v<View>(R.id.btnSend).isEnabled)
        val first = code("101", "verify")

        // Types six digits that differ from the stored code, so the refusal is certain without
        // relying on what the code is.
        type(R.id.etOtp, if (first == "000000") "111111" else "000000")
        click(R.id.btnVerify)
        waitUntil { toast() == "Invalid verification code" }

        // after the timer a changed number is saved, then a new code goes to it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(v<View>(R.id.btnSend).isEnabled)
        assertEquals("00:00", v<TextView>(R.id.tvTimer).text.toString())
        type(R.id.etType, "07700900999")
        click(R.id.btnSend)
        // The changed number must reach the server before the new code, which must differ from the
        // first, is looked for.
        waitUntil { synchronized(backend.data()) { user("101").get("phone_number").asString } == "07700900999" }
        waitUntil { code("101", "verify") != first && toast() == "A verification code has been sent" }

        type(R.id.etOtp, code("101", "verify"))
        click(R.id.btnVerify)
        // The right code ends on home and marks the server's user as verified.
        waitUntil { destination() == R.id.home }
        assertEquals("phoneVerified!!", toast())
        assertEquals("true", synchronized(backend.data()) { user("101").get("phone_verify").asString })
    }

    @Test
    fun phoneVerificationSkip() {
        store {
            getAsJsonObject("site_settings").addProperty("signup_verify", "1")
            user("101").addProperty("phone_verify", "false")
        }
        startAtLogin()
        signIn("sam@example.com", "secret1")
        waitUntil { destination() == R.id.phone_email_verify }
        // Skip leaves verification unfinished and still goes home.
        click(R.id.tvSkip)
        waitUntil { destination() == R.id.home }
    }

    @Test
    fun forgotPasswordSheetSendsAndChecksTheEmailCode() {
        startAtLogin()
        click(R.id.tvForgotPassword)
        waitUntil { destination() == R.id.verify_email_otp_bottomsheet }
        // Opened from login, the sheet shows its forgot-password part.
        assertEquals(View.VISIBLE, v<View>(R.id.llForgotPassword).visibility)
        // Empty and malformed e-mails are refused on the field at once; an unknown address needs
        // the server, so its toast is awaited.
        click(R.id.btnSendEmailOtp)
        assertEquals("Please enter email", v<EditText>(R.id.etForgotEmail).error)
        type(R.id.etForgotEmail, "sam@")
        click(R.id.btnSendEmailOtp)
        assertEquals("Please enter valid email", v<EditText>(R.id.etForgotEmail).error)
        type(R.id.etForgotEmail, "nobody@example.com")
        click(R.id.btnSendEmailOtp)
        waitUntil { toast() == "No account found with this email" }

        type(R.id.etForgotEmail, "sam@example.com")
        click(R.id.btnSendEmailOtp)
        waitUntil { v<View>(R.id.llAfterEmailOtpSend).visibility == View.VISIBLE }
        // The code stored under the reset purpose; a wrong one is tried first, then the right one,
        // which opens change_password with the user's id.
        val code = code("101", "reset")
        type(R.id.etEmailOtp, if (code == "000000") "111111" else "000000")
        click(R.id.btnEmailVerify)
        waitUntil { toast() == "Invalid verification code" }
        type(R.id.etEmailOtp, code)
        click(R.id.btnEmailVerify)
        waitUntil { destination() == R.id.change_password }
        assertEquals("101", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("id"))
    }

    @Test
    fun failedGoogleSignInClosesTheProgressDialog() {
        startAtLogin()
        click(R.id.gplusButton)
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Stopping the backend before the result is delivered makes the server call that follows
        // Google's answer fail.
        backend.stop()
        val answer = Intent().putExtra("googleSignInAccount", GoogleSignInAccount("g-77", "kim@example.com", "Kim", "Park"))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer)
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The progress dialog is taken from the top fragment, which must be a BaseFragment for
        // this cast.
        val progress = (host.childFragmentManager.fragments.last() as BaseFragment<*, *>).progressDialog
        waitUntil { toast() != null }
        // The dialog must have been shown at some point and be closed by the time the failure
        // toast appears, with no one signed in.
        assertTrue(ShadowDialog.getShownDialogs().contains(progress))
        assertFalse(progress.isShowing)
        assertNull(prefs.loggedInUserDetails)
        assertEquals(R.id.login, destination())
    }

    @Test
    fun verificationSheetOpenedWithoutATypeSendsACode() {
        signInAtHome()
        // With fromForgotPassword false the sheet shows its other part, whose Send gets a code
        // sent and reveals the code entry.
        MainActivity.navController.navigate(R.id.verify_email_otp_bottomsheet, bundleOf("fromForgotPassword" to false))
        waitUntil { destination() == R.id.verify_email_otp_bottomsheet }
        assertEquals(View.VISIBLE, v<View>(R.id.llOther).visibility)
        click(R.id.btnSend)
        waitUntil { toast() == "otp send successfully!" }
        assertEquals(View.VISIBLE, v<View>(R.id.llAfterOtpSend).visibility)
    }
}
