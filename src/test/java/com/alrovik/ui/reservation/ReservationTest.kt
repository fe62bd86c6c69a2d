/*
 * Robolectric tests of booking a table and of the upcoming-reservations history, run against a
 * backend whose JSON lists the tests seed and read directly. signIn runs before each test, so
 * launch starts signed in as user 101 with the welcome and postcode flags set. openBooking
 * navigates from home to the booking form, and openHistory launches straight into the history.
 * chooseDate, book and cancelFirst drive the form and the cancel dialog and hand back a toast or
 * dialog to assert on. seed and store hold the lock on backend.data() while they touch its lists,
 * so they never interleave with other code holding that lock.
 */
package com.alrovik.ui.reservation

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.reservation_history.ReservationsUpcomingFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

@RunWith(RobolectricTestRunner::class)
class ReservationTest : AppTestSupport() {

    private lateinit var activity: MainActivity
    /**
     * Uses next, not nextOrSame, so this is always a later Tuesday: a run on a Tuesday books seven
     * days ahead.
     */
    private val tuesday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.TUESDAY))

    @Before
    fun signIn() = AppModule.providePreferences(RuntimeEnvironment.getApplication()).run {
        // Id 101 is the customer_id that seed gives by default, so seeded bookings belong to this
        // user.
        saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee", email = "sam@example.com"))
        setWelcomed(true)
        setPostcodeSkipped(true)
    }

    private inline fun <reified T> screen(): T {
        waitUntil { current() is T }
        return current() as T
    }

    /**
     * Takes the last child of the nav host's fragment manager and counts it only once its view
     * exists, so a fragment still being created is not returned.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        ?.childFragmentManager?.fragments?.lastOrNull()?.takeIf { it.view != null }

    /** From the start to home, then home's reservation icon (actionHomeToReservation). */
    private fun openBooking(): ReservationFragment {
        activity = launch().get()
        waitUntil { destination() == R.id.home }
        MainActivity.navController.navigate(R.id.action_home_to_reservation, bundleOf("restaurant_id" to "1"))
        // Returns only once the email and restaurant name fields are filled, so tests start on a
        // populated form.
        return screen<ReservationFragment>().also { f -> waitUntil { f.viewDataBinding!!.etEmail.text.isNotEmpty() && f.viewDataBinding!!.tvRestaurantName.text.isNotEmpty() } }
    }

    private fun openHistory(): ReservationsUpcomingFragment {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        activity = launch(intent.putExtra("destination", "reservation_history")).get()
        return screen()
    }

    private fun chooseDate(f: ReservationFragment, date: LocalDate) {
        f.viewDataBinding!!.tvDate.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months count from zero, so a date in March, whose monthValue is 3, is
        // set as 2.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Ends when either slot buttons appear or the no-slots message shows; waiting for slots
        // alone would never end on a date that has none.
        waitUntil { f.viewDataBinding!!.rgSlots.childCount > 0 || f.viewDataBinding!!.tvNoSlots.visibility == View.VISIBLE }
    }

    private fun slots(f: ReservationFragment) =
        (0 until f.viewDataBinding!!.rgSlots.childCount).map { (f.viewDataBinding!!.rgSlots.getChildAt(it) as RadioButton).text.toString() }

    private fun book(f: ReservationFragment, slot: String?, guests: String) = f.viewDataBinding!!.run {
        // A null or unknown slot gives indexOf -1, so nothing is checked and the booking goes
        // ahead without a time.
        slots(f).indexOf(slot).takeIf { it >= 0 }?.let { (rgSlots.getChildAt(it) as RadioButton).isChecked = true }
        etGuests.setText(guests)
        etPhone.setText("07700900099")
        btnBook.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Reset after reading, so the next call's wait sees only a fresh toast.
        ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    private fun store(key: String) = synchronized(backend.data()) { backend.list(key).map { it.asJsonObject } }

    private fun seed(count: Int, date: LocalDate = tuesday, time: String = "12:00 PM", status: String = "pending", customer: String = "101",
                     paid: Boolean = false) =
        synchronized(backend.data()) {
            val all = backend.list("reservations")
            // Appended just before the closing brace, so a paid seed carries card and amount
            // fields and an unpaid one has none.
            val payment = if (paid) ""","card_id":"1","booking_amount":"10.00","card_view":{"card_number":"4242"}""" else ""
            repeat(count) {
                // The size is read after each add, so ids run on across calls: seed(2) and then
                // seed(2) on an empty list give 1, 2 and then 3, 4.
                val id = all.size() + 1
                all.add(JsonParser.parseString(
                    """{"id":"$id","booking_id":"BK$id","customer_id":"$customer","restaurant_id":"1","customer_name":"Guest $id",
                    "guest_count":"2","booking_email":"g@example.com","booking_phone":"0770","booking_instruction":"",
                    "booking_date":"$date","booking_time":"$time","status":"$status","cancel_reason":""$payment}"""))
            }
        }

    @Test
    fun bookTableStoresPendingBookingAndHistoryShowsIt() {
        // With the user's phone removed, the number typed in the form is stored on the user, as
        // checked at the end.
        synchronized(backend.data()) { backend.list("users")[0].asJsonObject.remove("phone_number") }
        val f = openBooking()
        assertEquals("Alrovik Kitchen", f.viewDataBinding!!.tvRestaurantName.text.toString())
        assertEquals("Sam Lee", f.viewDataBinding!!.etName.text.toString())
        // Errors come in field order (date, then time, then guests, then email), each checked with
        // the fields before it already valid.
        assertEquals("Please choose a date", book(f, null, "4"))
        chooseDate(f, tuesday)
        assertEquals("Please choose a time", book(f, null, "4"))
        assertEquals("Please enter the number of guests", book(f, "07:00 PM", ""))
        f.viewDataBinding!!.etEmail.setText("sam@")
        assertEquals("Please enter a valid email", book(f, "07:00 PM", "4"))
        f.viewDataBinding!!.etEmail.setText("sam@example.com")
        f.viewDataBinding!!.etInstructions.setText("Window seat")
        assertEquals("Your table is booked", book(f, "07:00 PM", "4"))

        val history = screen<ReservationsUpcomingFragment>()
        val stored = store("reservations").single()
        assertEquals(listOf("pending", "07:00 PM", "$tuesday", "4", "Window seat", "101"),
            listOf("status", "booking_time", "booking_date", "guest_count", "booking_instruction", "customer_id").map { stored[it].asString })
        assertEquals("07700900099", store("users")[0]["phone_number"].asString)
        waitUntil { history.viewDataBinding!!.rvReservations.adapter!!.itemCount == 1 }
    }

    @Test
    fun slotsFollowTheDateAndFreeTables() {
        seed(2, time = "12:00 PM")
        seed(2, time = "01:00 PM", status = "cancel")
        val f = openBooking()
        // The Monday after tuesday has no slots at all: the message shows and the group is empty.
        chooseDate(f, tuesday.with(TemporalAdjusters.next(DayOfWeek.MONDAY)))
        assertEquals(View.VISIBLE, f.viewDataBinding!!.tvNoSlots.visibility)
        assertEquals(emptyList<String>(), slots(f))
        chooseDate(f, tuesday)
        // Eight slots, 01:00 PM to 08:00 PM. 12:00 PM, bookable when free, is missing because of
        // its two pending seeds, while 01:00 PM stays despite its two cancelled ones.
        assertEquals((1..8).map { "%02d:00 PM".format(it) }, slots(f))
        // the last table of a slot goes to someone else before Book
        f.viewDataBinding!!.rgSlots.getChildAt(0).let { (it as RadioButton).isChecked = true }
        // Two pending bookings added after the list was built make 01:00 PM full, so Book is
        // refused with the toast below.
        seed(2, time = "01:00 PM")
        assertEquals("This time can no longer be booked", book(f, "01:00 PM", "2"))
        assertEquals(R.id.reservation, destination())
    }

    @Test
    fun bookingThatAsksForPaymentStaysUnpaid() {
        // Turns on booking payment for the first restaurant, which the form then shows as a £10.00
        // amount.
        synchronized(backend.data()) { backend.list("restaurants")[0].asJsonObject.addProperty("booking_payment", "yes") }
        val f = openBooking()
        waitUntil { f.viewDataBinding!!.tvBookingAmount.visibility == View.VISIBLE }
        assertEquals("Booking payment: £10.00", f.viewDataBinding!!.tvBookingAmount.text.toString())
        chooseDate(f, tuesday)
        assertEquals("Your table is booked; the booking payment was not taken", book(f, "12:00 PM", "2"))
        screen<ReservationsUpcomingFragment>()
        val stored = store("reservations").single()
        // No card was taken: the booking stays pending and marked unpaid with an empty card_id,
        // and the intent below is still waiting for a payment method.
        assertEquals(listOf("pending", "unpaid", ""), listOf("status", "payment_status", "card_id").map { stored[it].asString })
        val intent = store("payment_intents").single()
        assertEquals(listOf(stored["booking_id"].asString, "requires_payment_method"), listOf("booking_id", "status").map { intent[it].asString })
    }

    @Test
    @Config(qualifiers = "h900dp") // a row must fit on the screen: paging starts when the last one is fully shown
    fun historyPagesTwentyPendingBookingsAtATime() {
        seed(25)
        seed(1, status = "cancel")
        // Neither the cancelled booking nor customer 102's is listed, so the history holds 25,
        // shown as 20 and then 5.
        seed(1, customer = "102")
        val h = openHistory()
        val rv = h.viewDataBinding!!.rvReservations
        waitUntil { rv.adapter!!.itemCount == 20 }
        rv.scrollBy(0, 1_000_000)
        waitUntil { rv.adapter!!.itemCount == 25 }
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun pushAndPullRefreshStartAgainFromTheFirstPage() {
        seed(25)
        val h = openHistory()
        val rv = h.viewDataBinding!!.rvReservations
        waitUntil { rv.adapter!!.itemCount == 20 }
        rv.scrollBy(0, 1_000_000)
        waitUntil { rv.adapter!!.itemCount == 25 }
        // A local pushNotification broadcast with refresh set reloads from page one; waiting for a
        // change and then expecting 20 shows the extra page was dropped.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("pushNotification").putExtra("refresh", true))
        waitUntil { rv.adapter!!.itemCount != 25 }
        assertEquals(20, rv.adapter!!.itemCount)

        // Back to the top and down again, so the reloaded list fetches page two once more before
        // the pull.
        rv.scrollBy(0, -1_000_000)
        rv.scrollBy(0, 1_000_000)
        waitUntil { rv.adapter!!.itemCount == 25 }
        rv.scrollBy(0, -1_000_000)
        pullToRefresh(h.viewDataBinding!!.swipeRefreshLayout)
        waitUntil { rv.adapter!!.itemCount != 25 }
        assertEquals(20, rv.adapter!!.itemCount)
    }

    /** The user's pull down on the list's top; no frames are drawn here, so the spinner's move into place is ended as its last frame would. */
    private fun pullToRefresh(layout: SwipeRefreshLayout) {
        shadowOf(Looper.getMainLooper()).idle()
        // A press near the top, dragged down over a thousand pixels and released there.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 1200f, MotionEvent.ACTION_UP to 1200f)) {
            MotionEvent.obtain(0, 0, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }.recycle()
        }
        // After release, the spinner is the one child with an animation set; single throws if
        // there is none or more than one.
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.single { it.animation != null }
        // onAnimationEnd is protected, so it is made accessible; the call still dispatches to the
        // spinner's own override.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    private fun cancelFirst(h: ReservationsUpcomingFragment, reason: String?): AlertDialog {
        val rv = h.viewDataBinding!!.rvReservations
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.btnCancel).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Null takes the skip link; any other reason, even a blank one, is typed and confirmed.
        if (reason == null) dialog.findViewById<View>(R.id.tvSkipReason)!!.performClick()
        else {
            dialog.findViewById<EditText>(R.id.etReason)!!.setText(reason)
            dialog.findViewById<View>(R.id.tvConfirm)!!.performClick()
        }
        return dialog
    }

    @Test
    fun cancelNeedsAReasonOnConfirmButNotOnSkip() {
        seed(2)
        val h = openHistory()
        val rv = h.viewDataBinding!!.rvReservations
        waitUntil { rv.adapter!!.itemCount == 2 }
        // A reason of only spaces counts as none: the dialog stays open with an error on the
        // field.
        val refused = cancelFirst(h, "  ")
        assertEquals(true, refused.isShowing)
        assertEquals("Please enter cancellation reason", refused.findViewById<EditText>(R.id.etReason)!!.error)
        refused.findViewById<View>(R.id.tvCancel)!!.performClick()

        cancelFirst(h, "Plans changed")
        waitUntil { store("reservations")[0]["status"].asString == "cancel" && rv.adapter!!.itemCount == 1 }
        assertEquals("Plans changed", store("reservations")[0]["cancel_reason"].asString)

        cancelFirst(h, null)
        // Row 0 is now the second seed, and skipping stores an empty reason.
        waitUntil { store("reservations")[1]["status"].asString == "cancel" && rv.adapter!!.itemCount == 0 }
        assertEquals("", store("reservations")[1]["cancel_reason"].asString)
        waitUntil { h.viewDataBinding!!.llNoData.visibility == View.VISIBLE }
        assertEquals("Seems like you don't have any reservations yet.", h.viewDataBinding!!.tvMessage.text.toString())
    }

    @Test
    fun failedCancelClosesTheProgressDialog() {
        seed(1)
        val h = openHistory()
        waitUntil { h.viewDataBinding!!.rvReservations.adapter!!.itemCount == 1 }
        backend.stop()
        cancelFirst(h, null)
        // Finding this exact dialog among those shown proves it appeared, and its not showing now
        // proves the failed request closed it.
        waitUntil { ShadowDialog.getShownDialogs().any { it === h.progressDialog } && !h.progressDialog.isShowing }
        assertEquals("pending", store("reservations")[0]["status"].asString)
    }

    @Test
    fun paymentLinesShowOnlyOnPaidBookings() {
        // Ten paid bookings at 12:00 PM and ten unpaid at 01:00 PM make one full page of 20.
        seed(10, paid = true)
        seed(10, time = "01:00 PM")
        val h = openHistory()
        val rv = h.viewDataBinding!!.rvReservations
        waitUntil { rv.adapter!!.itemCount == 20 && rv.findViewHolderForAdapterPosition(0) != null }
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Card Payment: ** 4242", first.findViewById<TextView>(R.id.txtCard).text.toString())
        assertEquals("Paid Amount: £10.00", first.findViewById<TextView>(R.id.txtAmount).text.toString())
        // the last rows reuse the rows scrolled away, which showed paid bookings
        rv.scrollBy(0, 1_000_000)
        waitUntil { !h.viewDataBinding!!.swipeRefreshLayout.isRefreshing && rv.findViewHolderForAdapterPosition(19) != null }
        val last = rv.findViewHolderForAdapterPosition(19)!!.itemView
        // GONE on a reused holder shows the lines are hidden for unpaid rows rather than left
        // showing the paid text.
        assertEquals(View.GONE, last.findViewById<View>(R.id.txtCard).visibility)
        assertEquals(View.GONE, last.findViewById<View>(R.id.txtAmount).visibility)
    }
}
