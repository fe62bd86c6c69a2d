/*
 * Tests the payment screen and its card-picking sheet against the test backend's orders and
 * payment intents and the Room cart. Most tests sign in, fill the cart, and open payment directly
 * with a bundle built by creator, nested under the key "creator". One test instead walks from
 * home's basket snippet through the cart and an address choice. The lists' rows only exist once
 * their RecyclerView is measured and laid out by hand, which laidOut and sheetRows do at a fixed
 * 1080-pixel width. A placed order is checked through its record on the backend, the tracking
 * screen it opens, and whether the cart was emptied.
 */
package com.alrovik.ui.payment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.CartItem
import com.alrovik.profile.ProfileAreaSupport
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.select_card.SelectCard
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.stripe.android.Stripe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PaymentTest : ProfileAreaSupport() {

    /**
     * Two lines worth 8.5 × 2 = 17.0 and 1.5 × 1; cartSummary.items later counts their pieces, 3.
     */
    private val items = listOf(line("11", "Margherita", 8.5f, 2), line("12", "Cola", 1.5f, 1))

    /**
     * The same string gives both the row id and menu_id; total is price times quantity.
     */
    private fun line(id: String, name: String, price: Float, qty: Int) = CartItem().apply {
        this.id = id.toInt(); menu_id = id.toInt(); menu_name = name; res_id = 1; menu_price = price; quantity = qty; total = price * qty
    }

    /**
     * Runs Room work on a worker thread and waits for it; the result must not be null, or out!!
     * throws.
     */
    private fun <T> db(work: () -> T): T {
        var out: T? = null
        thread { out = work() }.join()
        return out!!
    }

    /** The bundle the cart's "place order" sends (CartCheckout.selectPaymentMethod), from its Room cart. */
    private fun creator(address: String = "1 Test Road,SW1A 1AA") = Bundle().apply {
        // The restaurant's payment methods are passed as their JSON text, read under the lock on
        // the backend's data.
        val methods = synchronized(backend.data()) { backend.list("restaurants")[0].asJsonObject["payment_methods"].toString() }
        putString("restaurant_payment_methods", methods)
        putBoolean("dineIn", false)
        putString("wallet_payment", "yes")
        putString("customer_id", "101")
        putString("restaurant_id", "1")
        putString("customer_name", "Sam Lee")
        putString("address", address)
        putString("order_type", "delivery")
        putString("delivery_charge", "2.5")
        putString("assoonas", "later")
        putString("delivery_time", "06:30 PM")
        putString("delivery_date", "2026-12-12")
        putString("order_sub_total", "19.50")
        putString("status", "Pending")
        putString("order_grand_total", "22.00")
        // carts is a JSON list with prices and quantities as strings and menu_id taken from the
        // line's id; passing "[]" instead gives the empty-cart case further down.
        putString("carts", Gson().toJson(items.map {
            mapOf("restaurant_id" to it.res_id, "menu_id" to it.id, "menu_name" to it.menu_name, "menu_price" to it.menu_price.toString(),
                "total_price" to it.total.toString(), "quantity" to it.quantity.toString())
        }))
        // A float kept apart from the string totals; the card test finds this 22 as the payment
        // intent's amount.
        putFloat("order_total", 22f)
    }

    /**
     * Signs in and waits for home before inserting the cart lines, then opens payment with creator
     * nested under "creator".
     */
    private fun openPayment(creator: Bundle = creator()) {
        signIn()
        activity = launch().get()
        waitUntil { destination() == R.id.home }
        db { Application.appDatabase!!.cartDao().insertAll(*items.toTypedArray()) }
        MainActivity.navController.navigate(R.id.payment, Bundle().apply { putBundle("creator", creator) })
        waitUntil { destination() == R.id.payment }
    }

    private fun top(): View = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments.last().requireView()

    private fun laidOut(rv: RecyclerView): List<View> {
        // Exactly 1080 wide and unbounded in height, so every row is created and laid out, and the
        // children come back as the rows in order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** The user's way in: home's basket snippet → the cart (delivery) → an address → Place order; returns the cart's total. */
    private fun openPaymentFromTheCart(): String {
        signIn()
        db { Application.appDatabase!!.cartDao().insertAll(line("11", "Garlic Bread", 3.5f, 4), line("31", "Cola", 1.5f, 1)) }
        activity = launch().get()
        // Waits until home's basket snippet shows a row, built from the two lines inserted before
        // launch.
        waitUntil { destination() == R.id.home && rows(R.id.rvSnippetItems).isNotEmpty() }
        rows(R.id.rvSnippetItems)[0].performClick()
        // The change-location link is tapped only once it is enabled and the cart's content is
        // visible.
        waitUntil { destination() == R.id.cart_checkout && view<View>(R.id.llData).visibility == View.VISIBLE && view<View>(R.id.tvChangeLocation).isEnabled }
        view<View>(R.id.tvChangeLocation).performClick()
        waitUntil { destination() == R.id.address_dialog && laidOut(top().findViewById(R.id.rvAddress)).isNotEmpty() }
        laidOut(top().findViewById(R.id.rvAddress))[0].performClick()
        // the address shows at once; the total takes its delivery fee once the cart is recalculated
        waitUntil { destination() == R.id.cart_checkout && text(R.id.tvAddress).isNotEmpty() && view<View>(R.id.llDeliveryFee).visibility == View.VISIBLE }
        // The cart's total text, delivery fee included, kept to compare with payment and tracking.
        val total = text(R.id.tvTotal)
        view<View>(R.id.llPlaceOrder).performClick()
        waitUntil { destination() == R.id.payment }
        return total
    }

    private fun sheetRows(): List<View> {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The sheet is found by type among the host's fragments rather than as the last one.
        val rv = host.childFragmentManager.fragments.filterIsInstance<SelectCard>().first().requireView().findViewById<RecyclerView>(R.id.rvPaymentMethods)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun sheetTitles() = sheetRows().map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }

    private fun openSheet(expected: List<String>) {
        view<View>(R.id.llPaymentMethod).performClick()
        // runCatching counts a sheet whose view or rows are not ready yet as not matching, so the
        // wait simply tries again.
        waitUntil { destination() == R.id.select_card && runCatching { sheetTitles() == expected }.getOrDefault(false) }
    }

    private fun choose(title: String) {
        // Tapping a row returns to payment, where the chosen title must then show.
        sheetRows().first { it.findViewById<TextView>(R.id.tvTitle).text == title }.performClick()
        waitUntil { destination() == R.id.payment && text(R.id.tvPaymentMethod) == title }
    }

    /**
     * Cash first, then the two saved cards, then the add row, in the order the sheet lists them.
     */
    private val all = listOf("Cash on delivery", "**** 4242", "**** 4444", "Add payment type")

    /**
     * Keeps only orders with ids above 5005; the first order placed in a test gets 5006.
     */
    private fun orders() = synchronized(backend.data()) { backend.list("orders").map { it.asJsonObject }.filter { it["id"].asInt > 5005 } }

    private fun cartLines() = db { Application.appDatabase!!.cartDao().cartSummary.items }

    @Test
    fun cashOnDeliveryOrderFromTheCartIsPlacedTheCartEmptiedAndTrackingOpens() {
        val total = openPaymentFromTheCart()
        // Payment shows the same total the cart showed, with "Total: " in front.
        assertEquals("Total: $total", text(R.id.tvTotal))
        openSheet(all)
        choose("Cash on delivery")
        view<View>(R.id.btnPlaceOrder).performClick()
        waitUntil { destination() == R.id.track_order }
        val order: JsonObject = orders().single()
        assertEquals("5006", order["id"].asString)
        assertEquals("AV5506", order["order_number"].asString)
        assertEquals("pending", order["status"].asString)
        assertEquals("cod", order["payment_method"].asString)
        assertEquals("delivery", order["order_type"].asString)
        // The order carries the address picked in the cart, joined with commas.
        assertEquals("Downing Street,London,SW1A2AA", order["address"].asString)
        val args = MainActivity.navController.currentBackStackEntry!!.arguments!!
        assertEquals("5006", args.getString("orderId"))
        assertEquals(true, args.getBoolean("fromPayment"))
        // Placing the order emptied the Room cart.
        assertEquals(0, cartLines())
        // its tracking shows the placed order: the first step, its lines and the cart's total
        waitUntil { text(R.id.tvTitle) == "Your order has been placed" }
        // Each tracking row reads quantity, name and line price: 4 × £3.50 = £14.00, and 1 ×
        // £1.50.
        assertEquals(listOf("4 x Garlic Bread £14.00", "1 x Cola £1.50"), laidOut(top().findViewById(R.id.rvCartItems)).map { row ->
            listOf(R.id.tvQuantity, R.id.tvMenuName, R.id.tvPrice).joinToString(" ") { row.findViewById<TextView>(it).text }
        })
        assertEquals(total, text(R.id.tvTotal))
        assertEquals("Cash Payment\nUnpaid", text(R.id.tvPaymentMethodName))
    }

    @Test
    fun selectCardListsMethodsAndCardsReturnsTheChoiceAndRemembersTheDefault() {
        openPayment()
        openSheet(all)
        // Row 2 is "**** 4444"; making it default saves card_id "2" in the preferences and shows
        // its default label.
        sheetRows()[2].findViewById<View>(R.id.tvSetDefault).performClick()
        assertEquals("2", prefs.defaultPaymentMethod!!.card_id)
        assertEquals(View.VISIBLE, sheetRows()[2].findViewById<View>(R.id.tvDefault).visibility)
        // Choosing another card for this visit leaves the saved default as it is, so the next
        // visit opens on "**** 4444".
        choose("**** 4242")
        // a new visit starts with the default
        MainActivity.navController.navigate(R.id.payment, Bundle().apply { putBundle("creator", creator()) })
        waitUntil { text(R.id.tvPaymentMethod) == "**** 4444" }
        // three cards: no "add" row
        synchronized(backend.data()) {
            // With a third card on the server, the sheet lists it in place of the add row.
            backend.list("cards").add(Gson().toJsonTree(mapOf("id" to "3", "user_id" to "101", "card_number" to "1111", "card_brand" to "visa",
                "stripe_customer_id" to "cus_101", "stripe_token_id" to "pm_101_3", "service_type" to "normal")))
        }
        openSheet(listOf("Cash on delivery", "**** 4242", "**** 4444", "**** 1111"))
    }

    @Test
    fun aRestaurantWithoutConnectServiceListsTheNormalCards() {
        synchronized(backend.data()) {
            // With connect_service off, "**** 4444" drops out and only "**** 4242" remains among
            // the cards.
            backend.list("restaurants")[0].asJsonObject.getAsJsonObject("business").addProperty("connect_service", false)
        }
        openPayment()
        openSheet(listOf("Cash on delivery", "**** 4242", "Add payment type"))
    }

    @Test
    fun cardPaymentIsLeftUnpaidByTheStandInUntilATestApprovesIt() {
        openPayment()
        openSheet(all)
        choose("**** 4242")
        view<View>(R.id.btnPlaceOrder).performClick()
        // The first try fails with this toast and stays on payment, yet the order is already on
        // the server as unpaid, with a payment intent for order_total 22.0 and its order id, and
        // the cart untouched.
        waitUntil { toast() == "Card authentication failed, Please retry" }
        assertEquals(R.id.payment, destination())
        assertEquals("unpaid", orders().single()["payment_status"].asString)
        val intent = synchronized(backend.data()) { backend.list("payment_intents").single().asJsonObject }
        assertEquals(22.0, intent["amount"].asDouble, 0.0)
        assertEquals("5006", intent["order_id"].asString)
        assertEquals(3, cartLines()) // 2 + 1 pieces

        // With this flag set, the retry reaches tracking; the order is still the single one, now
        // paid, and the cart is emptied.
        Stripe.succeedNextPaymentForTest = true
        view<View>(R.id.btnPlaceOrder).performClick()
        waitUntil { destination() == R.id.track_order }
        assertEquals("paid", orders().single()["payment_status"].asString)
        assertEquals(0, cartLines())
    }

    @Test
    fun noMethodEmptyCartAndARefusedOrderPlaceNothing() {
        openPayment(creator().apply { putString("carts", "[]") })
        // With no method chosen, the refusal toast is there at once, without any wait.
        view<View>(R.id.btnPlaceOrder).performClick()
        assertEquals("Please select payment method", toast())
        openSheet(all)
        choose("Cash on delivery")
        // With a method but carts set to "[]", the empty cart is refused, also at once.
        view<View>(R.id.btnPlaceOrder).performClick()
        assertEquals("Your cart is empty", toast())

        // A fresh visit with an empty address starts with no method selected, since this test
        // saved no default.
        MainActivity.navController.navigate(R.id.payment, Bundle().apply { putBundle("creator", creator(address = "")) })
        waitUntil { destination() == R.id.payment && text(R.id.tvPaymentMethod) == "Select payment method" }
        openSheet(all)
        choose("Cash on delivery")
        view<View>(R.id.btnPlaceOrder).performClick()
        // This refusal is awaited rather than read at once; afterwards nothing was ordered, the
        // button is usable again and the cart still holds its 3 pieces.
        waitUntil { toast() == "Please select delivery address" }
        assertFalse(orders().isNotEmpty())
        assertEquals(true, view<View>(R.id.btnPlaceOrder).isEnabled)
        assertEquals(3, cartLines()) // 2 + 1 pieces
    }
}
