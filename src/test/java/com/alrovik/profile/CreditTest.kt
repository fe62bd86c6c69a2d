/*
 * Drives the profile's Credit screen under Robolectric, from a signed-in profile tab through
 * wallet top-ups. Each test checks the screen against the backend's payment_intents, users and
 * wallet_history data. openCredit must run first in every test, since the other helpers read the
 * screen it reaches. intents reads the backend while holding the lock on its data object. A test
 * that wants a payment approved sets Stripe.succeedNextPaymentForTest just before it taps Add.
 */
package com.alrovik.profile

import android.view.View
import android.widget.EditText
import com.alrovik.R
import com.stripe.android.Stripe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreditTest : ProfileAreaSupport() {

    /** The restaurant takes cards through its connect service, so its connect card is offered. */
    private fun openCredit(card: String = "**** 4444") {
        signIn()
        startAt(R.id.profile)
        waitUntil { titles(R.id.rvProfile).contains("Credit") }
        tapRow(R.id.rvProfile, "Credit")
        // The card and the £20.00 balance must both appear before a test acts, so every later
        // check starts from a loaded screen; callers pass the card text expected for the
        // restaurant's card kind.
        waitUntil { destination() == R.id.credit && text(R.id.tvCardNumber) == card && text(R.id.tvBalance) == "Balance: £20.00" }
    }

    /**
     * Reads under the same monitor the tests hold when they edit backend data, and returns each
     * recorded payment intent as a JSON object.
     */
    private fun intents() = synchronized(backend.data()) { backend.list("payment_intents").map { it.asJsonObject } }

    /**
     * Amount texts of the transaction history, top row first; after a £150.00 top-up this reads
     * [+£150.00, +£20.00].
     */
    private fun history() = rows(R.id.rvTransactionHistory).map { it.findViewById<android.widget.TextView>(R.id.tvAmount).text.toString() }

    private fun editAmount(amount: String) {
        // Opens the amount dialog from the edit option, types [amount] and confirms; callers then
        // read the toast or the custom option.
        view<View>(R.id.rbEdit).performClick()
        dialog().findViewById<EditText>(R.id.etFundAmount).setText(amount)
        dialog().findViewById<View>(R.id.tvConfirm).performClick()
    }

    @Test
    fun addingWithACardIsLeftUnpaidByTheStandInAndAddsNothing() {
        openCredit()
        // The opening £20.00 entry must be listed before the tap, so the later check that it is
        // still the only entry means something.
        waitUntil { history() == listOf("+£20.00") }
        view<View>(R.id.rb100).performClick()
        view<View>(R.id.btnAdd).performClick()
        waitUntil { toast() == "Card authentication failed, Please retry" }
        // The intent is still recorded, with the chosen £100 and the card's method, yet the wallet
        // stays at 20 and no history row is added.
        assertEquals(100.0, intents().single()["amount"].asDouble, 0.0)
        assertEquals("pm_101_mc", intents().single()["payment_method"].asString)
        assertEquals(20.0, user()!!["wallet_amount"].asDouble, 0.0)
        assertEquals(listOf("+£20.00"), history())
    }

    @Test
    fun aRestaurantWithoutConnectServiceOffersTheNormalCard() {
        synchronized(backend.data()) {
            // Turning connect_service off for the first restaurant switches the offered card from
            // **** 4444 to **** 4242.
            backend.list("restaurants")[0].asJsonObject.getAsJsonObject("business").addProperty("connect_service", false)
        }
        openCredit("**** 4242")
        Stripe.succeedNextPaymentForTest = true
        view<View>(R.id.btnAdd).performClick()
        // No amount is picked here and the balance goes from 20.00 to 70.00, so the top-up adds
        // £50.
        waitUntil { text(R.id.tvBalance) == "Balance: £70.00" }
        assertEquals(listOf("pm_101_visa", "normal"), listOf("payment_method", "service_type").map { intents().single()[it].asString })
    }

    @Test
    fun aPaymentTheTestApprovesAddsTheFunds() {
        openCredit()
        view<View>(R.id.rb150).performClick()
        Stripe.succeedNextPaymentForTest = true
        view<View>(R.id.btnAdd).performClick()
        // 20 + 150 = 170; waiting for two history rows as well as the balance keeps the later
        // history check from racing the list.
        waitUntil { text(R.id.tvBalance) == "Balance: £170.00" && history().size == 2 }
        assertEquals("Money added successfully", toast())
        assertEquals(170.0, user()!!["wallet_amount"].asDouble, 0.0)
        assertEquals(listOf("+£150.00", "+£20.00"), history())
        val topUp = synchronized(backend.data()) { backend.list("wallet_history").last().asJsonObject }
        // The wallet_history entry added last carries the single intent's id as its
        // transaction_id, which links the two records.
        assertEquals(intents().single()["id"].asString, topUp["transaction_id"].asString)
    }

    @Test
    fun amountRules() {
        openCredit()
        // A zero amount is refused with a toast and the custom option stays hidden; the dialog is
        // still up, so it is cancelled before the next edit.
        editAmount("0")
        assertEquals("Please enter valid amount", toast())
        assertFalse(view<View>(R.id.rbCustom).isShown)
        dialog().findViewById<View>(R.id.tvCancel).performClick()

        editAmount("5")
        // £5.00 is accepted into the custom option, but Add still refuses it against the £10.00
        // minimum and no intent is created.
        assertEquals("£5.00", text(R.id.rbCustom))
        view<View>(R.id.btnAdd).performClick()
        assertEquals("Minimum wallet amount should be £10.00", toast())
        assertEquals(0, intents().size)

        view<View>(R.id.rbEdit).performClick()
        val field = dialog().findViewById<EditText>(R.id.etFundAmount)
        field.setText("1234.567")
        // The field formats while typing and drops digits past the second decimal instead of
        // rounding: 1234.567 shows as 1,234.56, not 1,234.57.
        assertEquals("1,234.56", field.text.toString())
        dialog().findViewById<View>(R.id.tvConfirm).performClick()
        view<View>(R.id.btnAdd).performClick()
        waitUntil { intents().size == 1 }
        // The intent carries the shown 1234.56, checked within a 0.001 tolerance.
        assertEquals(1234.56, intents().single()["amount"].asDouble, 0.001)
    }
}
