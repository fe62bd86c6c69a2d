/*
 * Drives the cart checkout screen under Robolectric, starting from home through taps on menu items
 * and the basket bar. It checks the cart's lines, suggestions, totals, order types, time slots,
 * vouchers and offers, and the order bundle passed to payment. openCart is the entry point: it
 * seeds local cart lines, adds Garlic Bread at £3.50 and Chicken Wings at £4.50, and returns the
 * binding once the cart shows data. settle waits on a condition, calm lets delayed answers arrive,
 * and leaveTheCart pops back to home after each test. Backend data is edited under the lock on its
 * data object, and serverCart reads the synced cart the same way.
 */
package com.alrovik.ui.cart

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.model.Address
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.home.HomeTestSupport
import com.alrovik.ui.main.MainActivity
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CartTest : HomeTestSupport() {

    /** Home → Garlic Bread and Chicken Wings (with [lines] already in the basket) → the basket bar → the cart, loaded. */
    fun openCart(vararg lines: CartItem): FragmentCartCheckoutBinding {
        // Seeded lines go into the local cart before home starts, so the basket bar counts them
        // along with the two tapped items.
        if (lines.isNotEmpty()) db { it.cartDao().insertAll(*lines) }
        startHome()
        tapMenu("Garlic Bread")
        tapMenu("Chicken Wings")
        // as sign-in saves the user (with e-mail, phone and points)
        prefs.saveLoggedInUserDetails(UserDetails(101, "Sam", "Lee", "sam@example.com", phone_number = "07700900001", wallet_amount = 20.0, total_earn_point = 120.0))
        val snippets = home().viewDataBinding!!.rvSnippetItems
        // Two tapped items plus the seeded quantities: with three Beef Burgers seeded, the bar
        // reads 5 item(s).
        val count = 2 + lines.sumOf { it.quantity }
        settle { snippets.adapter!!.itemCount >= 1 && text(row(snippets, 0), R.id.tvTitle) == "$count item(s) in your basket" }
        row(snippets, 0).performClick()
        // llData turning visible marks the cart as loaded; returning earlier would hand tests an
        // empty screen.
        settle { destination() == R.id.cart_checkout && (screen() as CartCheckout).viewDataBinding!!.llData.visibility == View.VISIBLE }
        return (screen() as CartCheckout).viewDataBinding!!
    }

    /** The cart leaves (pauses) as the user would, so that its receivers do not hear the next test's broadcasts. */
    @After
    fun leaveTheCart() {
        calm()
        // Pops back to home while keeping home itself, and idling runs that pop before the next
        // test starts.
        MainActivity.navController.popBackStack(R.id.home, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the answers still on their way arrive (the cart waits for rewards before it places an order). */
    fun calm() = repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /**
     * Builds a line for restaurant 1 whose total is price × quantity, for example 9.5 × 3 = 28.5
     * for three Beef Burgers.
     */
    fun line(menuId: Int, name: String, size: String, price: Float, quantity: Int) = CartItem().apply {
        menu_id = menuId; menu_name = name; menu_size = size; res_id = 1; menu_price = price; this.quantity = quantity; total = price * quantity
    }

    /** The cart's rows as laid out ("?" while one is not): "name xquantity" for lines, the header's or suggestion's name otherwise. */
    fun rows(b: FragmentCartCheckoutBinding) = (0 until b.rvCartItems.adapter!!.itemCount).map { b.rvCartItems.findViewHolderForAdapterPosition(it)?.itemView }.map { r ->
        if (r == null) "?" else r.findViewById<TextView?>(R.id.tvQuantity)?.let { text(r, R.id.tvItemName) + " x" + it.text }
            ?: (r.findViewById<TextView?>(R.id.tvItemName) ?: r as TextView).text.toString()
    }

    /**
     * Clicks view [id] inside the row at [position], such as its plus or minus.
     */
    fun tapRow(b: FragmentCartCheckoutBinding, position: Int, id: Int) = row(b.rvCartItems, position).findViewById<View>(id).performClick()

    /** The texts [id] of a list's rows, all of them laid out at once. */
    fun labels(list: RecyclerView, id: Int): List<String> {
        // A 4000 width and a height of up to 4000 let every row of these lists lay out at once, so
        // childCount matches the rows read.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 4000, list.measuredHeight)
        return (0 until list.childCount).map { text(list.getChildAt(it), id) }
    }

    /**
     * Texts of the given views in order, so several amounts fit into one assertion.
     */
    fun money(vararg views: TextView) = views.map { it.text.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Types a code once the cart has settled (each recalculation empties the field) and applies it. */
    fun code(b: FragmentCartCheckoutBinding, code: String) {
        // calm lets pending recalculations finish first; typed any earlier, the code would be
        // cleared before the click.
        calm()
        b.etPromocode.setText(code)
        b.btnApplyPromocode.performClick()
    }

    fun dialogView(): View = screen().requireView()

    /**
     * The backend cart of user 101 as "name xquantity"; empty when there is no entry, as after the
     * last line is removed.
     */
    fun serverCart(): List<String> = synchronized(backend.data()) {
        (backend.data().getAsJsonObject("user_carts").get("101") as JsonArray?)?.map { it.asJsonObject.let { l -> l["menu_name"].asString + " x" + l["quantity"].asString } } ?: emptyList()
    }

    /**
     * Offer rules of restaurant 1; callers edit them inside the data lock.
     */
    fun offerRules(): JsonObject = backend.data().getAsJsonObject("offer_rules").getAsJsonObject("1")

    @Test
    fun theLinesComeFromHomeAndPlusMinusChangeThemUntilTheCartIsEmpty() {
        val b = openCart()
        // 8.00 = 3.50 + 4.50, one of each.
        settle { rows(b).take(2) == listOf("Garlic Bread (Regular) x1", "Chicken Wings (Six) x1") && b.tvSubtotal.text.toString() == "£8.00" }
        tapRow(b, 0, R.id.ivPlus)
        // 11.50 = 2 × 3.50 + 4.50, and the row's price shows the line total of £7.00.
        settle { rows(b).getOrNull(0) == "Garlic Bread (Regular) x2" && b.tvSubtotal.text.toString() == "£11.50" }
        assertEquals("£7.00", text(row(b.rvCartItems, 0), R.id.tvItemPrice))
        // Every change also reaches the backend cart, which is awaited separately from the screen.
        settle { serverCart() == listOf("Garlic Bread x2", "Chicken Wings x1") }
        tapRow(b, 0, R.id.ivMinus)
        settle { rows(b).getOrNull(0) == "Garlic Bread (Regular) x1" }
        settle { serverCart() == listOf("Garlic Bread x1", "Chicken Wings x1") }
        tapRow(b, 0, R.id.ivMinus)
        // Going below one removes the line with an "Item removed" toast, leaving Chicken Wings at
        // £4.50.
        settle { rows(b).getOrNull(0) == "Chicken Wings (Six) x1" && b.tvSubtotal.text.toString() == "£4.50" }
        assertEquals("Item removed", toast())
        settle { serverCart() == listOf("Chicken Wings x1") }
        tapRow(b, 0, R.id.ivMinus)
        // The last removal swaps the data view for the empty view and leaves no local rows and an
        // empty backend cart.
        settle { b.llNoData.visibility == View.VISIBLE && b.llData.visibility == View.GONE }
        assertEquals(0, db { it.cartDao().all.size })
        settle { serverCart().isEmpty() }
    }

    @Test
    fun aSuggestedItemNotInTheCartIsAddedFromTheSuggestions() {
        val b = openCart()
        // Suggestions follow the lines under their header, so positions 3 and 4 are Cola and
        // Lemonade.
        settle { rows(b) == listOf("Garlic Bread (Regular) x1", "Chicken Wings (Six) x1", "You may also like", "Cola", "Lemonade") }
        tapRow(b, 3, R.id.ivPlus)
        // Adding Cola moves it above the header as a line and out of the suggestions: 8.00 + 1.50
        // = 9.50.
        settle { rows(b) == listOf("Garlic Bread (Regular) x1", "Chicken Wings (Six) x1", "Cola x1", "You may also like", "Lemonade") }
        settle { b.tvSubtotal.text.toString() == "£9.50" }
    }

    @Test
    fun deliveryAndCollectionSetTheSlotInstructionsTipAndTotalsAndTheSlotComesFromThePicker() {
        val b = openCart()
        // Delivery is the default: 8.00 subtotal + 0.40 service fee + 0.10 surcharge = 8.50, with
        // three delivery instructions.
        settle { b.tvTotal.text.toString() == "£8.50" && labels(b.rvDeliveryInstructions, R.id.tvInstruction) == listOf("Leave at the door", "Ring the bell", "No cutlery") }
        assertEquals(listOf("Delivery date & time", "ASAP", "£0.40"), money(b.tvOrderDateLabel, b.tvDeliveryDate, b.tvServiceFee))
        assertEquals(View.VISIBLE, b.llTip.visibility)

        b.llTopCustomPickup.performClick()
        // Collection hides the service fee, tip and delivery instructions, so 8.00 + 0.10 = 8.10,
        // and it lists its own two instructions.
        settle { b.tvTotal.text.toString() == "£8.10" && labels(b.rvDeliveryInstructions, R.id.tvInstruction) == listOf("Call when outside", "No cutlery") }
        assertEquals("Collection date & time", b.tvOrderDateLabel.text.toString())
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(b.llTip, b.llServiceCharge, b.llDeliveryInstructions).map { it.visibility })

        b.llDeliveryDate.performClick()
        settle { destination() == R.id.timeslot }
        dialogView().findViewById<View>(R.id.tvTomorrow).performClick()
        val slots = dialogView().findViewById<ViewGroup>(R.id.llSlots)
        // Tomorrow offers 96 slots; the second one, child 1, comes back as 00:15.
        assertEquals(96, slots.childCount)
        slots.getChildAt(1).performClick()
        settle { destination() == R.id.cart_checkout && b.tvDeliveryDate.text.toString() == "Tomorrow: 00:15" }
    }

    @Test
    fun theTotalsAddServiceDeliverySurchargeTipCharityAndTakeTheRewards() {
        // A deliverable address with a 2.50 delivery charge is saved before the cart opens and
        // sets the delivery fee.
        prefs.saveCurrentAddress(Address().apply { flat_no = "10"; address = "Downing Street,London"; zipcode = "SW1A2AA"; latitude = "51.5034"; longitude = "-0.1276"; deliverable = true; deliveryCharge = 2.5f })
        val b = openCart()
        settle { b.tvSubtotal.text.toString() == "£8.00" }
        tapRow(b, 0, R.id.ivPlus)
        settle { b.tvSubtotal.text.toString() == "£11.50" }
        calm() // the first change's offer check and rewards answer before the second change
        tapRow(b, 1, R.id.ivPlus)
        // 16.00 = 2 × 3.50 + 2 × 4.50; the 1.60 points earned are 10% of it and the redeemable
        // 0.80 is 5%.
        settle { b.tvSubtotal.text.toString() == "£16.00" && b.llRedeem.visibility == View.VISIBLE && b.tvEarn.text.toString() == "You will earn 1.60 points" }
        assertEquals(listOf("£0.80", "Redeem amount (5%)"), money(b.tvRedeemPoints, b.cbRedeem))
        b.rb2.performClick()
        b.cbCharity.performClick()
        b.cbRedeem.performClick()
        // 16.00 + 0.80 service + 2.50 delivery + 0.10 bag + 2.00 tip + 0.50 charity − 0.80 rewards
        // = 21.10, where rb2 gives the £2.00 tip.
        settle { b.tvTotal.text.toString() == "£21.10" }
        assertEquals(listOf("£0.80", "£2.50", "-£0.80", "£2.00", "£0.50", "Total: £21.10"),
            money(b.tvServiceFee, b.tvDeliveryFee, b.tvRewardDiscount, b.tvDriverTipAmount, b.tvCharityAmountTitle, b.tvOrderTotal))
        assertEquals(listOf("Bag charge", "£0.10"), listOf(R.id.tvSurchargeName, R.id.tvSurchargeAmount).map { text(row(b.rvSurchages, 0), it) })
        assertEquals("Add £0.50 for the local food bank", b.tvCharityMessageTitle.text.toString())
    }

    @Test
    fun aVoucherIsAppliedByCodeOrFromTheListAndRemoved() {
        val b = openCart()
        settle { b.tvTotal.text.toString() == "£8.50" }
        // Three outcomes in turn: an unknown code, a known code that does not apply here, and one
        // that takes £2.00 off 8.50 to leave 6.50.
        code(b, "nope")
        settle { toast() == "Invalid promo code" }
        code(b, "save5")
        settle { toast() == "Promo code is not applicable" }
        code(b, "samtreat")
        settle { b.btnApplyPromocode.text.toString() == "Remove" && b.tvTotal.text.toString() == "£6.50" }
        assertEquals(listOf("Discount (£2.00)", "-£2.00"), money(b.tvDiscountTitle, b.tvDiscount))
        // With a code applied, the same button reads Remove and takes the code off, so the total
        // goes back to 8.50.
        b.btnApplyPromocode.performClick()
        settle { b.btnApplyPromocode.text.toString() == "Apply" && b.tvTotal.text.toString() == "£8.50" }
        assertEquals("Promo code removed", toast())

        b.tvViewVouchers.performClick()
        settle { destination() == R.id.voucherlist && dialogView().findViewById<RecyclerView>(R.id.rvVouchers).adapter!!.itemCount == 4 }
        val list = dialogView().findViewById<RecyclerView>(R.id.rvVouchers)
        // The list shows four codes in upper case, and tapping SAMTREAT applies it just as typing
        // it did.
        assertEquals(listOf("SAMTREAT", "SAVE5", "TENOFF", "PICKUP3"), labels(list, R.id.tvVoucherCode))
        row(list, 0).performClick()
        settle { destination() == R.id.cart_checkout && b.btnApplyPromocode.text.toString() == "Remove" && b.tvTotal.text.toString() == "£6.50" }
    }

    @Test
    fun offersGiveTheirDiscountFreeItemsAndTheFreeItemChoice() {
        val b = openCart(line(22, "Beef Burger", "Regular", 9.5f, 3))
        // Three burgers at 28.50 + 8.00 = 36.50, and a 10% offer takes 3.65 off it.
        settle { b.tvSubtotal.text.toString() == "£36.50" && b.tvDiscount.text.toString() == "-£3.65" }
        assertEquals("Discount (10.0%)", b.tvDiscountTitle.text.toString())
        // Rows run burgers, Garlic Bread, Chicken Wings, so position 2 is the wings.
        tapRow(b, 2, R.id.ivPlus)
        settle { rows(b).getOrNull(2) == "Chicken Wings (Six) x2" }
        tapRow(b, 2, R.id.ivPlus)
        // A third order of wings brings the subtotal to 45.50 with a 4.55 discount, and a free
        // Garlic Bread line appears.
        settle { rows(b).contains("Garlic Bread - Free x1") && b.tvDiscount.text.toString() == "-£4.55" }

        tapRow(b, 0, R.id.ivPlus)
        // A fourth burger gives 45.50 + 9.50 = 55.00, and the free product choice appears.
        settle { b.tvSubtotal.text.toString() == "£55.00" && b.llSelectProducts.visibility == View.VISIBLE }
        assertEquals("Claim your free product(s)", b.tvSelectProducts.text.toString())
        b.llSelectProducts.performClick()
        settle { destination() == R.id.freeitem }
        val sheet = dialogView()
        val products = sheet.findViewById<RecyclerView>(R.id.rvOffers)
        val confirm = sheet.findViewById<View>(R.id.btnConfirm)
        assertEquals("Please select 2 quantity", text(sheet, R.id.tvSubtitle))
        assertEquals(listOf("Cola", "Lemonade", "Garlic Bread"), labels(products, R.id.cbProduct))
        row(products, 0).findViewById<CheckBox>(R.id.cbProduct).performClick()
        // Confirm stays disabled until both required products are ticked.
        assertFalse(confirm.isEnabled)
        row(products, 1).findViewById<CheckBox>(R.id.cbProduct).performClick()
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        settle { destination() == R.id.cart_checkout && rows(b).containsAll(listOf("Cola - Free x1", "Lemonade - Free x1")) }
        assertEquals("Free product(s) selected, Click to view/change", b.tvSelectProducts.text.toString())
    }

    @Test
    fun placingTheOrderChecksItAndAValidCartGoesToPaymentWithItsBundle() {
        val b = openCart()
        settle { b.tvTotal.text.toString() == "£8.50" }
        calm()
        b.llPlaceOrder.performClick()
        // 8.00 is below the £10.00 minimum, so nothing navigates and a toast explains why.
        assertEquals("Minimum order value is £10.00", toast())
        tapRow(b, 1, R.id.ivPlus)
        settle { b.tvSubtotal.text.toString() == "£12.50" }
        calm()
        b.llPlaceOrder.performClick()
        // A valid cart goes through the address dialog, and its first row carries on to payment.
        settle { destination() == R.id.address_dialog && dialogView().findViewById<RecyclerView>(R.id.rvAddress).adapter!!.itemCount > 0 }
        row(dialogView().findViewById(R.id.rvAddress), 0).performClick()
        settle { destination() == R.id.payment }
        val creator = MainActivity.navController.currentBackStackEntry!!.arguments!!.getBundle("creator")!!
        // The creator bundle holds the order fields as strings, including the 2.5 delivery charge
        // and the 12.50 subtotal; carts holds the lines as a JSON array.
        assertEquals(listOf("delivery", "10", "Downing Street,London,SW1A2AA", "2.5", "12.50", "now", "N"),
            listOf("order_type", "flat_no", "address", "delivery_charge", "order_sub_total", "assoonas", "reward_used").map { creator.getString(it) })
        assertEquals(listOf("Garlic Bread" to "1", "Chicken Wings" to "2"),
            JsonParser.parseString(creator.getString("carts")).asJsonArray.map { it.asJsonObject.let { c -> c["menu_name"].asString to c["quantity"].asString } })
    }

    @Test
    fun aRestaurantThatClosesOrStopsDeliveringShowsTheNotice() {
        startHome()
        tapMenu("Garlic Bread")
        prefs.saveLoggedInUserDetails(UserDetails(101, "Sam", "Lee", "sam@example.com", phone_number = "07700900001"))
        val snippets = home().viewDataBinding!!.rvSnippetItems
        settle { snippets.adapter!!.itemCount >= 1 && text(row(snippets, 0), R.id.tvTitle) == "1 item(s) in your basket" }
        // online_order is switched off after home has loaded but before the basket bar is tapped,
        // so the closed notice shows instead of the cart.
        synchronized(backend.data()) { restaurant().addProperty("online_order", "no") }
        row(snippets, 0).performClick()
        settle { destination() == R.id.resclose }
        assertEquals("Unfortunately, Alrovik Kitchen is currently closed", text(dialogView(), R.id.tvMessage))
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        settle { destination() == R.id.home }

        synchronized(backend.data()) { restaurant().addProperty("online_order", "yes"); restaurant().addProperty("restaurant_delivery", "no") }
        row(home().viewDataBinding!!.rvSnippetItems, 0).performClick()
        // With delivery off the cart opens in collection; choosing delivery brings up the notice,
        // and OK returns to the cart.
        settle { destination() == R.id.cart_checkout && (screen() as CartCheckout).viewDataBinding!!.tvOrderDateLabel.text.toString() == "Collection date & time" }
        val b = (screen() as CartCheckout).viewDataBinding!!
        b.llTopCustomDelivery.performClick()
        settle { destination() == R.id.resclose }
        assertEquals("Alrovik Kitchen is not providing delivery at the moment", text(dialogView(), R.id.tvMessage))
        dialogView().findViewById<View>(R.id.btnOk).performClick()
        settle { destination() == R.id.cart_checkout }
    }

    // the rules the cart rests on

    @Test
    fun aLineStopsAt25AndItsTotalFollowsItsQuantity() {
        // 25 colas at 1.50 = 37.50, plus 8.00 = 45.50; plus is refused at 25.
        val b = openCart(line(31, "Cola", "", 1.5f, 25))
        settle { rows(b).take(1) == listOf("Cola x25") && b.tvSubtotal.text.toString() == "£45.50" }
        tapRow(b, 0, R.id.ivPlus)
        settle { toast() == "You can't add more then 25 item!" }
        tapRow(b, 0, R.id.ivMinus)
        // One fewer gives 24 × 1.50 = 36.00 on the row and a 44.00 subtotal, and the local row
        // holds 24.
        settle { rows(b).getOrNull(0) == "Cola x24" && b.tvSubtotal.text.toString() == "£44.00" }
        assertEquals("£36.00", text(row(b.rvCartItems, 0), R.id.tvItemPrice))
        assertEquals(24, db { it.cartDao().all[0].quantity })
    }

    @Test
    fun aFixedServiceFeeAndAFlatOfferCountAndAVoucherTakesTheOffersPlaceUntilTheOrderTypeChanges() {
        synchronized(backend.data()) {
            // These edits give a flat £1.25 service fee and turn the first discount into a flat £5
            // with no minimum order.
            restaurant().addProperty("service_charge_type", 1); restaurant().addProperty("service_charge", 1.25)
            offerRules().getAsJsonArray("discounts")[0].asJsonObject.apply { addProperty("percentage", 0); addProperty("amount", 5); addProperty("minimum_order", 0) }
        }
        val b = openCart()
        // 8.00 + 1.25 + 0.10 − 5.00 = 4.35.
        settle { b.tvTotal.text.toString() == "£4.35" }
        assertEquals(listOf("£1.25", "Discount (£5.00)", "-£5.00"), money(b.tvServiceFee, b.tvDiscountTitle, b.tvDiscount))
        code(b, "SAMTREAT")
        // The voucher replaces the offer: 8.00 + 1.25 + 0.10 − 2.00 = 7.35.
        settle { b.tvTotal.text.toString() == "£7.35" }
        assertEquals(listOf("Discount (£2.00)", "-£2.00"), money(b.tvDiscountTitle, b.tvDiscount))
        b.llTopCustomPickup.performClick()
        // Collection drops the voucher and restores the offer without the service fee: 8.00 + 0.10
        // − 5.00 = 3.10.
        settle { b.tvTotal.text.toString() == "£3.10" && b.btnApplyPromocode.text.toString() == "Apply" }
        // a collection-only voucher does not carry over to delivery either
        code(b, "PICKUP3")
        settle { b.btnApplyPromocode.text.toString() == "Remove" }
        b.llTopCustomDelivery.performClick()
        // Back on delivery the collection voucher is gone and the total returns to 4.35.
        settle { b.tvTotal.text.toString() == "£4.35" && b.btnApplyPromocode.text.toString() == "Apply" }
    }

    @Test
    fun theServerRefusesExpiredAndOtherTypeCodesAndAPercentVoucherTakesItsShareOfTheSubtotal() {
        val b = openCart(line(22, "Beef Burger", "Regular", 9.5f, 1))
        settle { b.tvSubtotal.text.toString() == "£17.50" }
        // An expired code and a collection-only code each get their own refusal on a delivery
        // cart.
        code(b, "summer20")
        settle { toast() == "This promo code has expired" }
        code(b, "pickup3")
        settle { toast() == "This promo code is not valid for delivery" }
        code(b, "TENOFF")
        // 10% of 17.50 (9.50 + 8.00) is 1.75; this title prints the percentage with two decimals,
        // unlike the offer's 10.0%.
        settle { b.tvDiscount.text.toString() == "-£1.75" && b.btnApplyPromocode.text.toString() == "Remove" }
        assertEquals("Discount (10.00%)", b.tvDiscountTitle.text.toString())
    }

    @Test
    fun withNoSlotLeftTodayTheFirstSlotIsTomorrows() {
        synchronized(backend.data()) {
            // Adding today's weekday to restaurant 1's delivery closed days leaves today with no
            // slot, so the first slot is tomorrow at 00:00.
            backend.data().getAsJsonObject("time_slot_settings").getAsJsonObject("1").getAsJsonObject("delivery")
                .getAsJsonArray("closed_days").add(LocalDate.now().dayOfWeek.name)
        }
        val b = openCart()
        settle { b.tvDeliveryDate.text.toString() == "Tomorrow: 00:00" }
        b.llDeliveryDate.performClick()
        settle { destination() == R.id.timeslot }
        assertTrue(dialogView().findViewById<View>(R.id.tvTomorrow).isSelected)
        dialogView().findViewById<View>(R.id.tvToday).performClick()
        assertEquals(View.VISIBLE, dialogView().findViewById<View>(R.id.tvNoSlots).visibility)
    }

    @Test
    fun anAddressOutsideTheDeliveryAreaIsRefused() {
        // deliverable false marks this saved address as outside the delivery area.
        prefs.saveCurrentAddress(Gson().fromJson("""{"id":2,"flat_no":"Unit 4","address":"Piccadilly,Manchester","zipcode":"M11AE","latitude":"53.4794","longitude":"-2.2453","deliverable":false}""", Address::class.java))
        val b = openCart(line(22, "Beef Burger", "Regular", 9.5f, 1))
        settle { b.tvSubtotal.text.toString() == "£17.50" }
        calm()
        b.llPlaceOrder.performClick()
        // Placing the order refuses the address with a toast and opens the address dialog so
        // another can be chosen.
        assertEquals("Please select other address,Could not deliver to this address", toast())
        settle { destination() == R.id.address_dialog }
    }
}
