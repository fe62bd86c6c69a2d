/*
 * Robolectric tests of the order screens for signed-in user 101: receipt, tracking stepper, rating
 * dialog, order history tabs with paging and reorder, and Help's recent-orders sheet. start seeds
 * preferences and launches MainActivity, open navigates and drains the main looper, and screen
 * finds the newest fragment of a type in the nav host, so each test opens a destination, waits for
 * its binding to fill, then asserts. Expected values are computed from the backend JSON, read or
 * edited under the lock of backend.data(); order returns the live Gson object, so edits made
 * through it change what the next request sees. Reflection reaches LocalBroadcastManager's
 * receiver table and SwipeRefreshLayout's listener.
 */
package com.alrovik.orders

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.order_history_tabs.OrderHistoryTabs
import com.alrovik.ui.order_receipt.OrderReceipt
import com.alrovik.databinding.FragmentRecentOrdersBinding
import com.alrovik.ui.recent_orders.RecentOrders
import com.alrovik.ui.track_order.TrackOrder
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread

/** Orders of user 101 (seeded in data.json): receipt, tracking, rating, order history, recent orders. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest : AppTestSupport() {

    /** Starts the app signed in as user 101 (home), or with a launch [intent]. */
    private fun start(intent: Intent? = null): MainActivity {
        // Preferences are written before the launch so the start-up routing already sees a
        // welcomed, signed-in user who skipped the postcode, which leads to home.
        AppModule.providePreferences(RuntimeEnvironment.getApplication()).apply {
            setWelcomed(true)
            setPostcodeSkipped(true)
            saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee"))
        }
        // Kept in the field so refreshReceivers and the pause/resume calls can reach the activity;
        // those throw UninitializedPropertyAccessException if start has not run.
        controller = launch(intent)
        // With a launch intent the caller waits for its own destination instead.
        if (intent == null) waitUntil { destination() == R.id.home }
        return controller.get()
    }

    private lateinit var controller: ActivityController<MainActivity>

    /** How many receivers the app has registered for the "pushNotification" refresh broadcast. */
    private fun refreshReceivers(): Int {
        // Reads LocalBroadcastManager's private mActions map, keyed by action and holding a list
        // of receiver entries, through reflection.
        val actions = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(controller.get())) as Map<*, *>
        // An action with no registered receiver counts as 0.
        return (actions["pushNotification"] as List<*>?)?.size ?: 0
    }

    private fun open(destination: Int, vararg args: Pair<String, Any?>) {
        // Every argument value must be a type bundleOf accepts, or it throws
        // IllegalArgumentException.
        MainActivity.navController.navigate(destination, bundleOf(*args))
        // Draining the main looper lets the navigation finish, so the new fragment exists once
        // open returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * last() picks the most recently added fragment of type T, since an earlier one can still be
     * on the back stack; it throws NoSuchElementException if none is present.
     */
    private inline fun <reified T : Fragment> MainActivity.screen(): T =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.filterIsInstance<T>().last()

    private fun order(id: String): JsonObject = synchronized(backend.data()) {
        // first throws NoSuchElementException when no order has that id; callers already holding
        // the lock re-enter it, since monitors are reentrant.
        backend.data().getAsJsonArray("orders").map { it.asJsonObject }.first { it["id"].asString == id }
    }

    /** How many previous (finished) orders user 101 has at restaurant 1 on the replacement. */
    private fun previousCount(): Int = synchronized(backend.data()) {
        // Counts user 101's orders at restaurant 1 whose status is none of the five in-progress
        // ones; the previous-orders tab is expected to show exactly this many rows.
        backend.data().getAsJsonArray("orders").map { it.asJsonObject }.count {
            it["customer_id"].asString == "101" && it["restaurant_id"].asString == "1" &&
                it["status"].asString !in setOf("pending", "accepted", "waiting", "driver accepted", "collected")
        }
    }

    /**
     * Calls the registered refresh listener as a pull gesture would; a layout without a listener
     * makes the cast to a non-null type throw.
     */
    private fun refresh(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The row at [position] of [list], laid out if the list has not been yet. */
    private fun row(list: RecyclerView, position: Int): View {
        // A row already bound is returned as it is.
        list.findViewHolderForAdapterPosition(position)?.let { return it.itemView }
        // Otherwise the list is measured and laid out at a fixed 1080 by 4000 pixels so rows get
        // bound; a position beyond what fits still has no holder and the !! throws.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun cart(): CartSummary {
        var summary: CartSummary? = null
        // The DAO query runs on a separate thread, and join makes the result visible before
        // summary is read.
        thread { summary = Application.appDatabase!!.cartDao().cartSummary }.join()
        return summary!!
    }

    /** Rates in the open review dialog: refused without stars, then sent with [stars]. */
    private fun rateInDialog(stars: Float) {
        // The first confirm, with no stars set, must be refused with a toast while the dialog
        // stays open.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertEquals("Please enter rating", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<SimpleRatingBar>(R.id.rating).rating = stars
        dialog.findViewById<EditText>(R.id.et_Reviewtext).setText("Tasty")
        // With stars and review text set, confirm sends the review and closes the dialog.
        dialog.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * Lets time pass until [condition] holds: the "review submitted" animation ends and reloads the
     * order. Robolectric leaves dialog windows hidden; a device shows them, which lets the animation play.
     */
    private fun waitWithTime(condition: () -> Boolean) = waitUntil {
        // Each poll nudges the dialog's animation view to count as visible and advances the main
        // looper clock by 200 ms; the safe calls skip the nudge once no such dialog or view
        // exists.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.animation_view)?.onVisibilityAggregated(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        condition()
    }

    @Test
    fun receiptFromLaunchIntentShowsTheOrderAndRefreshes() {
        val activity = start(Intent().putExtra("destination", "orderView").putExtra("order_id", "5001"))
        // Waits for both the destination and the order number, since the binding fills only after
        // the order loads.
        waitUntil { destination() == R.id.order_receipt && activity.screen<OrderReceipt>().viewDataBinding?.tvOrderId?.text == "Order #ORD5001" }
        val receipt = activity.screen<OrderReceipt>().viewDataBinding!!
        assertEquals("Delivery", receipt.tvOrderType.text)
        assertEquals("Delivered", receipt.tvOrderStatus.text)
        assertEquals("Total: £27.10", receipt.tvTotal.text)
        assertEquals("Your card **** 4242 was charged £26.10", receipt.tvCardDetails.text)
        assertEquals("Delivered to 12 Example Road, London SW1A 2AA ", receipt.tvAddress.text)
        assertEquals("Discount: -£2.00", receipt.tvDiscount.text)
        assertEquals(2, receipt.rvCartItems.adapter!!.itemCount)
        assertEquals(View.VISIBLE, receipt.llSurcharges.visibility)
        assertEquals(View.VISIBLE, receipt.tvAddReview.visibility)

        // Turns order 5001 into a failed order with a reason, under the same lock the app's
        // requests use.
        synchronized(backend.data()) { order("5001").addProperty("failed_reason", "Payment declined"); order("5001").addProperty("status", "failed") }
        // After refresh the receipt shows the failure card, hides the review link and stays on the
        // receipt.
        refresh(receipt.swipeRefreshLayout)
        waitUntil { receipt.tvOrderStatus.text == "Failed" }
        assertEquals(View.VISIBLE, receipt.cvFailedReason.visibility)
        assertEquals(View.GONE, receipt.tvAddReview.visibility)
        assertEquals(R.id.order_receipt, destination())
    }

    @Test
    fun trackingShowsTheStepAndAStatusChangeOnRefresh() {
        val activity = start()
        // Opened from home with shouldRate false, so no review dialog opens by itself.
        open(R.id.action_home_to_order_trackorder, "orderId" to "5002", "shouldRate" to false)
        waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text == "Your order has been placed" }
        val track = activity.screen<TrackOrder>().viewDataBinding!!
        assertEquals("Order #ORD005002", track.tvOrderTitle.text)
        // A delivery order tracks in five steps; this placed order sits at index 1, and the third
        // label carries its due time.
        assertEquals(5, track.stateProgressBar.texts.size)
        assertEquals(1, track.stateProgressBar.currentItem)
        assertTrue(track.stateProgressBar.texts[2].contains("Due 12:45"))
        assertEquals("£15.00", track.tvTotal.text)

        synchronized(backend.data()) { order("5002").addProperty("status", "collected") }
        refresh(track.swipeRefreshLayout)
        waitUntil { track.tvTitle.text == "Your order is on the way" }
        assertEquals(4, track.stateProgressBar.currentItem)
        // The status animation loads after the status text, so the test waits until its first
        // layer is named on_the_way_order.
        waitUntil { track.orderStatusView.composition?.layers?.firstOrNull()?.name == "on_the_way_order" }
    }

    @Test
    fun stepperFollowsOrderTypeAndStatus() {
        val activity = start()
        // order → steps, current step, headline
        val cases = listOf(
            Triple("5003", listOf(3, 2), "Your order has been accepted"),
            Triple("5001", listOf(5, 5), "Your order has been delivered"),
            Triple("5005", listOf(3, 3), "Your order has been collected"),
            Triple("5004", listOf(1, 1), "We are sorry but, your order has been rejected")
        )
        // Each case pairs an order id with its step count, current step and headline, for example
        // 5004, rejected, with one step at position 1; the id is the assertion message, so a
        // failure names the case.
        for ((id, steps, title) in cases) {
            open(R.id.track_order, "orderId" to id)
            waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text == title }
            val bar = activity.screen<TrackOrder>().viewDataBinding!!.stateProgressBar
            assertEquals(id, steps, listOf(bar.texts.size, bar.currentItem))
            // A delivered order labels its third step "Prepared".
            if (id == "5001") assertEquals("Prepared", bar.texts[2])
        }

        // a table booking: two steps
        synchronized(backend.data()) {
            // Appends a pending reservation for user 101, parsed from JSON, under the backend
            // lock.
            backend.list("reservations").add(com.google.gson.JsonParser.parseString(
                """{"id":"77","customer_id":"101","restaurant_id":"1","status":"pending","customer_name":"Sam Lee","guest_count":"2","booking_date":"2026-04-02","booking_time":"19:00"}"""))
        }
        // Passing reservation_id and booking_id instead of orderId switches the screen to a
        // two-step reservation tracker at step 1 with a formatted date and time.
        open(R.id.track_order, "reservation_id" to "77", "booking_id" to "BK77")
        waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text == "Your reservation has been placed" }
        val booking = activity.screen<TrackOrder>().viewDataBinding!!
        assertEquals(listOf(2, 1), listOf(booking.stateProgressBar.texts.size, booking.stateProgressBar.currentItem))
        assertEquals("Date and time: 02 Apr 2026 at 19:00", booking.tvReservationDateTime.text)
    }

    @Test
    fun trackingNamesHowTheRestOfTheTotalWasPaid() {
        // A wallet amount is added to order 5005 before launch, changing the amount its payment
        // line shows.
        synchronized(backend.data()) { order("5005").addProperty("wallet_amount", 4.0) }
        val activity = start()
        for ((id, text) in listOf("5003" to "£9.00 Paid via Paypal", "5005" to "£10.00 Paid via Credit")) {
            open(R.id.track_order, "orderId" to id)
            // Any non-empty title means the order loaded, and with it the payment line.
            waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text?.isNotEmpty() == true }
            assertEquals(text, activity.screen<TrackOrder>().viewDataBinding!!.tvPaymentMethodName.text.toString())
        }
    }

    @Test
    fun screensListenForRefreshOnceAfterAPauseAndResume() {
        val activity = start()
        open(R.id.order_history)
        // Waits until the previous-orders tab holds all of this user's previous orders, then takes
        // the receiver count as a baseline.
        waitUntil { activity.ordersList().adapter?.itemCount == previousCount() }
        val listening = refreshReceivers()
        // A pause and resume must not register a second refresh receiver.
        controller.pause().resume()
        assertEquals(listening, refreshReceivers())
        // Tab 1, the second tab, is expected to list two orders; switching tabs must leave the
        // receiver count unchanged too.
        activity.screen<OrderHistoryTabs>().requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil { activity.ordersList().adapter?.itemCount == 2 }
        controller.pause().resume()
        assertEquals(listening, refreshReceivers())

        open(R.id.track_order, "orderId" to "5002")
        waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text?.isNotEmpty() == true }
        // Tracking may register its own receiver, so it gets a fresh baseline.
        val tracking = refreshReceivers()
        controller.pause().resume()
        assertEquals(tracking, refreshReceivers())
    }

    @Test
    fun backFromTrackingOpenedByPaymentGoesHome() {
        val activity = start()
        open(R.id.track_order, "orderId" to "5002", "fromPayment" to true)
        waitUntil { activity.screen<TrackOrder>().viewDataBinding?.tvTitle?.text?.isNotEmpty() == true }
        // With fromPayment set, the back arrow must go home rather than to the previous screen.
        activity.screen<TrackOrder>().viewDataBinding!!.included.llBackArrow.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.home, destination())
    }

    @Test
    fun ratingFromReceiptIsRefusedWithoutStarsThenStored() {
        val activity = start()
        open(R.id.action_home_to_order_orderreceipt, "orderId" to "5001", "shouldRate" to false)
        waitUntil { activity.screen<OrderReceipt>().viewDataBinding?.tvAddReview?.visibility == View.VISIBLE }
        val receipt = activity.screen<OrderReceipt>().viewDataBinding!!
        receipt.tvAddReview.performClick()
        rateInDialog(4f)
        // The review is stored once the order's reviews field becomes a JSON object.
        waitUntil { order("5001").get("reviews").isJsonObject }
        assertEquals(4, order("5001").getAsJsonObject("reviews")["rating"].asInt)
        // The review link disappears only after the submitted animation ends and the order
        // reloads.
        waitWithTime { receipt.tvAddReview.visibility == View.GONE }
    }

    @Test
    fun ratingFromTrackingOpensByItselfAndRemovesTheReviewRow() {
        val activity = start()
        // With shouldRate true the review dialog opens without a click.
        open(R.id.action_home_to_order_trackorder, "orderId" to "5001", "shouldRate" to true)
        waitUntil { activity.screen<TrackOrder>().viewDataBinding?.llAddReview?.visibility == View.VISIBLE }
        rateInDialog(5f)
        waitUntil { order("5001").get("reviews").isJsonObject }
        waitWithTime { activity.screen<TrackOrder>().viewDataBinding!!.llAddReview.visibility == View.GONE }
    }

    private fun MainActivity.ordersList(): RecyclerView {
        val tabs = screen<OrderHistoryTabs>()
        // The list lives in the fragment hosted in the tabs' ordersContainer, so it changes when
        // the selected tab changes.
        return tabs.childFragmentManager.findFragmentById(R.id.ordersContainer)!!.requireView().findViewById(R.id.rvOrders)
    }

    @Test
    fun orderHistoryOpensReceiptAndTracking() {
        val activity = start()
        open(R.id.order_history)
        waitUntil { activity.ordersList().adapter?.itemCount == previousCount() }
        // The first previous row is order 5001, so its receipt button opens the receipt with that
        // id.
        row(activity.ordersList(), 0).findViewById<Button>(R.id.btnReceipt).performClick()
        waitUntil { destination() == R.id.order_receipt }
        assertEquals("5001", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("orderId"))

        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { destination() == R.id.order_history }
        activity.screen<OrderHistoryTabs>().requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil { activity.ordersList().adapter?.itemCount == 2 }
        // The first row of the second tab is order 5002, opened for tracking.
        row(activity.ordersList(), 0).findViewById<Button>(R.id.btnTrack).performClick()
        waitUntil { destination() == R.id.track_order }
        assertEquals("5002", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("orderId"))
    }

    @Test
    fun previousOrdersFetchPageTwoAtTheEnd() {
        synchronized(backend.data()) {
            val orders = backend.data().getAsJsonArray("orders")
            // Adds 22 independent deep copies of order 5004 with ids 6001 to 6022 and created
            // values one day apart; deepCopy is needed because adding the same object twice would
            // make every entry the same object.
            for (i in 1..22) orders.add(order("5004").deepCopy().apply {
                addProperty("id", "${6000 + i}"); addProperty("created", "2026-01-%02dT10:00:00.000Z".format(i))
            })
        }
        val activity = start()
        open(R.id.order_history)
        // The first page shows 20 rows.
        waitUntil { activity.ordersList().adapter?.itemCount == 20 }
        val list = activity.ordersList()
        list.scrollToPosition(19)
        // Scrolling to and binding row 19, the last one on the first page, makes the list fetch
        // page two, which adds at most 20 more rows.
        row(list, 19)
        waitUntil { list.adapter?.itemCount == minOf(40, previousCount()) }
    }

    @Test
    fun reorderFillsTheCartAndOpensHomeAskingFirstWhenTheCartHasItems() {
        val activity = start()
        open(R.id.order_history)
        waitUntil { activity.ordersList().adapter?.itemCount == previousCount() }
        // With an empty cart, reorder fills the cart from the order and opens home with the
        // reorder flag and restaurant id "1", which then goes on to the cart.
        row(activity.ordersList(), 0).findViewById<Button>(R.id.btnReorder).performClick()
        // home opens with the reorder flag and goes straight on to the cart
        waitUntil { destination() == R.id.cart_checkout }
        assertTrue(MainActivity.navController.previousBackStackEntry!!.arguments!!.getBoolean("isFromRecorder"))
        assertEquals("1", MainActivity.navController.previousBackStackEntry!!.arguments!!.getString("resId"))
        assertEquals(CartSummary(3, 24.0), cart())

        // the cart now has items: "Start new basket?" replaces them with the order's items
        thread { Application.appDatabase!!.cartDao().insertAll(CartItem().apply { res_id = 1; quantity = 1; total = 4f }) }.join()
        // The cart now holds an extra item, so reorder must first ask whether to start a new
        // basket.
        open(R.id.order_history)
        waitUntil { activity.ordersList().adapter?.itemCount == previousCount() }
        row(activity.ordersList(), 0).findViewById<Button>(R.id.btnReorder).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text == "Start new basket?" }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvConfirm).performClick()
        waitUntil { destination() == R.id.cart_checkout }
        // Confirming replaces the cart, so the summary matches the first reorder and the extra
        // item is gone.
        assertEquals(CartSummary(3, 24.0), cart())
    }

    /** Help's recent orders sheet, its previous orders loaded. */
    private fun openRecentOrders(): FragmentRecentOrdersBinding {
        val activity = start()
        open(R.id.main_help)
        open(R.id.action_help_to_recent_order)
        // The sheet is ready once its list holds every previous order.
        waitUntil { activity.screen<RecentOrders>().viewDataBinding?.rvRecentOrders?.adapter?.itemCount == previousCount() }
        return activity.screen<RecentOrders>().viewDataBinding!!
    }

    @Test
    fun recentOrdersFilterByNumberAndOpenTheChat() {
        val sheet = openRecentOrders()
        // The search filters rows as text is set; only order 5004 matches.
        sheet.etSearch.setText("5004")
        assertEquals(1, sheet.rvRecentOrders.adapter!!.itemCount)
        // Clicking the row opens the restaurant chat with that order in its order_history
        // argument.
        row(sheet.rvRecentOrders, 0).performClick()
        waitUntil { destination() == R.id.restaurant_chat }
        assertTrue(MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("order_history")!!.contains("ORD5004"))
    }

    @Test
    fun keysInTheRecentOrdersSearchEditItAndBackClosesOnlyTheSheet() {
        val sheet = openRecentOrders()
        // Key events reach the field only once it has focus; the cursor is put at the end of
        // "5004".
        sheet.etSearch.requestFocus()
        sheet.etSearch.setText("5004")
        sheet.etSearch.setSelection(4)
        // Each press sends a key-down then a key-up event, as a real key would.
        fun press(key: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { sheet.etSearch.dispatchKeyEvent(KeyEvent(it, key)) }
        press(KeyEvent.KEYCODE_DEL)
        press(KeyEvent.KEYCODE_1)
        // Delete removes the trailing 4 and 1 is appended, giving "5001", which again matches one
        // row.
        assertEquals("5001", sheet.etSearch.text.toString())
        assertEquals(1, sheet.rvRecentOrders.adapter!!.itemCount)
        // Back closes only the sheet, leaving Help as the destination.
        press(KeyEvent.KEYCODE_BACK)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.main_help, destination())
    }
}
