/*
 * Robolectric tests of the home screen, built on HomeTestSupport: startHome opens home and returns
 * its fragment, whose data binding the tests read, and settle waits for a condition. Tests change
 * the JSON backend under its lock, or the preferences and Room cart, before starting home, so home
 * loads the changed data. They cover the offers slider, the allergy list, category chips and
 * search, postcode entry, the cart and order snippets, the closed-restaurant notice, guest
 * redirects to login and the other entry points.
 */
package com.alrovik.ui.home

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.data.adapter.RestaurantMenuCategoryAdapter
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Referral
import com.alrovik.ui.main.MainActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest : HomeTestSupport() {

    @Test
    fun homeShowsTheRestaurantItsOffersAllergiesCategoriesAndMenu() {
        // A saved referral adds the referral card to the offers slider.
        prefs.saveReferral(Referral(referral_option = "yes", invite_amount = "50")) // as an earlier start saved it
        val b = startHome().viewDataBinding!!
        assertEquals("Hi, Sam", b.tvUserName.text.toString())
        assertEquals("Example Street,London,SW1A 1AA", b.tvLocation.text.toString())
        // Four cards: loyalty, referral and the two offer rules.
        settle { b.rvOffers.adapter!!.itemCount == 4 }
        assertEquals("Earn loyalty points", text(row(b.rvOffers, 0), R.id.tvTitle))
        assertEquals("Receive 50 reward points when you recommend a friend and they place an order with us", text(row(b.rvOffers, 1), R.id.tvDescription))
        // the slider describes the offers the cart applies (offer_rules)
        assertTrue(text(row(b.rvOffers, 2), R.id.tvDescription).startsWith("Offer applicable on minimum purchase of £30.00 and delivery orders and pickup orders"))
        assertEquals("Get 1 FREE Garlic Bread", text(row(b.rvOffers, 3), R.id.tvTitle))
        assertEquals("Offer applicable on minimum purchase of 3 Chicken Wings and delivery orders and pickup orders", text(row(b.rvOffers, 3), R.id.tvDescription))

        // nine allergens: six and More, then all and Less, then back
        val allergies = { row(b.rvMenu, 0) as RecyclerView }
        // Seven rows are six allergens plus More; expanded there are ten, nine allergens plus
        // Less.
        assertEquals(7, allergies().adapter!!.itemCount)
        // Row 6 is More; once expanded, row 9 is Less.
        row(allergies(), 6).performClick()
        settle { allergies().adapter!!.itemCount == 10 }
        row(allergies(), 9).performClick()
        settle { allergies().adapter!!.itemCount == 7 }

        assertEquals(listOf("Recommended", "Starters", "Mains", "Drinks"), (0..3).map { text(row(b.rvMenuCategory, it), R.id.tvCategory) })
        // Menu rows: 0 is the allergy list, 1 the caution text, 2 the Recommended header and 3 its
        // first item.
        assertEquals("Recommended", text(row(b.rvMenu, 2), R.id.tvTitle))
        assertEquals("Garlic Bread", text(row(b.rvMenu, 3), R.id.tvMenuTitle))
        // an item at the top of the menu selects its category's chip (Chicken Wings: Starters)
        (b.rvMenu.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(7, 0)
        settle { (b.rvMenuCategory.adapter as RestaurantMenuCategoryAdapter).selectedCategory() == 1 }
        row(b.rvMenuCategory, 3).performClick()
        // Tapping chip 3, Drinks, scrolls the menu so its first visible row is at position 5 or
        // later.
        settle { (b.rvMenu.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() >= 5 }
        assertEquals(3, (b.rvMenuCategory.adapter as RestaurantMenuCategoryAdapter).selectedCategory())

        b.etSearch.setText("pizza")
        // Four rows: the allergy list, the caution text, a header and the one pizza at index 3.
        settle { b.rvMenu.adapter!!.itemCount == 4 }
        assertEquals("Margherita Pizza", text(row(b.rvMenu, 3), R.id.tvMenuTitle))
        b.etSearch.setText("zzz")
        settle { b.llNoData.visibility == View.VISIBLE && b.llMainData.visibility == View.GONE }
        b.ivCloseMenu.performClick()
        settle { b.llNoData.visibility == View.GONE && b.llMainData.visibility == View.VISIBLE }
        // the whole menu is back, the allergies and their caution included
        assertTrue(row(b.rvMenu, 0) is RecyclerView && text(row(b.rvMenu, 1), R.id.tvText).startsWith("Please contact the restaurant directly"))

        // The referral card opens rewards.
        row(b.rvOffers, 1).performClick()
        settle { destination() == R.id.rewards }

        // home opened for dine-in takes the same taps
        MainActivity.navController.navigate(R.id.home, Bundle().apply { putBoolean("is_dinein", true) })
        // The is_dinein argument opens home for dine-in; more than five rows shows its menu has
        // loaded.
        settle { destination() == R.id.home && home().viewDataBinding!!.rvMenu.adapter!!.itemCount > 5 }
        val dineInAllergies = { row(home().viewDataBinding!!.rvMenu, 0) as RecyclerView }
        row(dineInAllergies(), 6).performClick()
        settle { dineInAllergies().adapter!!.itemCount == 10 }
    }

    @Test
    fun aFirstUserSeesTheFirstUserOfferAndTheNormalOfferEachWithItsOwnText() {
        synchronized(backend.data()) {
            // Marks the signed-in user as a first user and makes the first offer a first-user
            // offer.
            backend.data().getAsJsonArray("users")[0].asJsonObject.addProperty("first_user", "yes")
            backend.data().getAsJsonObject("all_offers").getAsJsonObject("1").getAsJsonArray("offers")[0].asJsonObject.apply {
                // free_percentage 20 and free_price 10 show as "20% OFF" and a minimum purchase of
                // £10.00.
                addProperty("first_user", "y"); addProperty("free_percentage", 20); addProperty("free_price", 10)
            }
        }
        prefs.saveReferral(Referral(referral_option = "yes", invite_amount = "50")) // as an earlier start saved it
        val b = startHome().viewDataBinding!!
        // Five cards: both offers show, each with its own text.
        settle { b.rvOffers.adapter!!.itemCount == 5 }
        assertEquals("Get 20% OFF  on your next purchase", text(row(b.rvOffers, 2), R.id.tvTitle))
        assertEquals("Offer applicable on minimum purchase of £10.00 and delivery orders and pickup orders and for first user only and Valid till 31-12-2099",
            text(row(b.rvOffers, 2), R.id.tvDescription))
        assertEquals("Get 10% OFF  on your next purchase", text(row(b.rvOffers, 3), R.id.tvTitle))
        assertEquals("Offer applicable on minimum purchase of £30.00 and delivery orders and pickup orders and Valid till 31-12-2099",
            text(row(b.rvOffers, 3), R.id.tvDescription))
    }

    @Test
    fun withNoPostcodeHomeAsksForOne() {
        // With no user and no postcode, home shows the postcode bar and disables the back arrow.
        val b = startHome(user = false, postcode = false).viewDataBinding!!
        settle { b.llPostcode.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.llLocation.visibility)
        assertFalse(b.ivBackArrow.isEnabled)
        b.etPostcode.setText("e1 1bb")
        b.ivSearchPostcode.performClick()
        // The entered "e1 1bb" is shown as "E11BB".
        settle { b.tvLocation.text.toString() == "Whitechapel Road,London,E11BB" && b.llLocation.visibility == View.VISIBLE }
        assertEquals(View.GONE, b.llPostcode.visibility)
    }

    @Test
    fun aSimpleItemGoesIntoTheCartAndAnItemWithSizesOpensTheSheet() {
        val b = startHome(user = false).viewDataBinding!!
        // A simple item goes straight into the cart with no sheet.
        tapMenu("Garlic Bread")
        settle { b.llCheckout.visibility == View.VISIBLE }
        tapMenu("Garlic Bread")
        tapMenu("Chicken Wings")
        // Two garlic breads and one wings: 2 × 3.5 + 4.5 = 11.5.
        settle { b.tvTotal.text.toString() == "Total: £11.50" }
        val lines = db { it.cartDao().all }
        assertEquals(listOf(2, 1), lines.map(CartItem::quantity))
        assertEquals(listOf(7.0f, 4.5f), lines.map(CartItem::total))
        assertEquals(listOf("Regular", "Six"), lines.map(CartItem::menu_size))
        // The badge counts quantities, 2 + 1 = 3, not lines.
        settle { MainActivity.tvCartItemsCountBadge!!.text.toString() == "3" }
        assertEquals("1", prefs.orderRestaurantDetail!!.id.toString())

        tapMenu("Margherita Pizza")
        // An item with sizes opens the item sheet instead of adding to the cart.
        settle { destination() == R.id.menuitem }
    }

    @Test
    fun thePostcodeBarSearchesAPostcode() {
        val b = startHome().viewDataBinding!!
        b.tvChangeLocation.performClick()
        assertEquals(View.VISIBLE, b.llPostcode.visibility)
        b.etPostcode.setText("AB")
        b.ivSearchPostcode.performClick()
        // "AB" is rejected locally, so the toast is read without waiting.
        assertEquals("Please valid postcode", ShadowToast.getTextOfLatestToast())
        b.etPostcode.setText("zz1 1zz")
        b.ivSearchPostcode.performClick()
        settle { latestDialogTitle() == "Invalid Postcode" }
        // A failed search leaves the saved postcode unchanged.
        assertEquals("SW1A 1AA", prefs.currentPostcode.post_code)
        b.etPostcode.setText("e1 1bb")
        b.ivSearchPostcode.performClick()
        settle { b.tvLocation.text.toString() == "Whitechapel Road,London,E11BB" && b.llLocation.visibility == View.VISIBLE }
        assertEquals("E11BB", prefs.currentPostcode.post_code)
    }

    /**
     * A minimal order for user 101 at restaurant 1. A null type is stored as JSON null.
     */
    private fun order(id: Int, type: String?, status: String) = JsonObject().apply {
        addProperty("id", id); addProperty("user_id", "101"); addProperty("restaurant_id", "1")
        addProperty("order_type", type); addProperty("status", status)
    }

    @Test
    fun theSnippetsShowTheCartAndTheLastOrderAndOpenThem() {
        // A delivery order still in preparation shows as a trackable snippet.
        synchronized(backend.data()) { backend.list("orders").add(order(9007, "delivery", "preparing")) }
        db { it.cartDao().insertAll(CartItem().apply { menu_id = 11; res_id = 1; quantity = 2; total = 7f }) }
        val b = startHome().viewDataBinding!!
        // Two snippets: the basket and the order.
        settle { b.llMiniSnippet.visibility == View.VISIBLE && b.rvSnippetItems.adapter!!.itemCount == 2 }
        assertEquals("2 item(s) in your basket", text(row(b.rvSnippetItems, 0), R.id.tvTitle))
        assertEquals("2", MainActivity.tvCartItemsCountBadge!!.text.toString())
        row(b.rvSnippetItems, 0).performClick()
        settle { destination() == R.id.cart_checkout }
        activity.onBackPressedDispatcher.onBackPressed()
        settle { destination() == R.id.home && home().viewDataBinding!!.rvSnippetItems.adapter!!.itemCount == 2 }
        // The second snippet opens tracking for order 9007.
        row(home().viewDataBinding!!.rvSnippetItems, 1).performClick()
        settle { destination() == R.id.track_order }
        assertEquals("9007", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("orderId"))
        activity.onBackPressedDispatcher.onBackPressed()

        // the order just placed from the cart (no order type: receipt) empties the cart once seen
        synchronized(backend.data()) { backend.list("orders").add(order(9008, null, "delivered")) }
        // Marks 9008 as the order just placed from the cart.
        prefs.lastOrderId = "9008"
        settle { destination() == R.id.home }
        // A pushNotification broadcast with refresh set makes home reload, see order 9008 and
        // clear both the last order id and the cart.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("pushNotification").putExtra("refresh", true))
        settle { prefs.lastOrderId == null && db { it.cartDao().cartSummary.items } == 0 }
        val snippets = home().viewDataBinding!!.rvSnippetItems
        val last = { row(snippets, snippets.adapter!!.itemCount - 1) }
        // The newest order is the last snippet.
        settle { snippets.adapter!!.itemCount >= 1 && text(last(), R.id.tvTitle) == "Order #9008" }
        last().performClick()
        settle { destination() == R.id.order_receipt }
        // The receipt opens asking for a rating.
        assertEquals(true, MainActivity.navController.currentBackStackEntry!!.arguments!!.getBoolean("shouldRate"))
    }

    @Test
    fun aClosedRestaurantShowsTheNoticeAndItsResultDoesWhatHomeSays() {
        synchronized(backend.data()) {
            // Turns off online orders, pickup and delivery and marks the restaurant closed.
            restaurant().addProperty("online_order", "no")
            restaurant().addProperty("restaurant_pickup", "no")
            restaurant().addProperty("restaurant_delivery", "no")
            restaurant().addProperty("restaurant_status", "close")
        }
        val fragment = startHome()
        // Tapping an item while online orders are off shows the notice instead of adding to the
        // cart.
        tapMenu("Garlic Bread")
        settle { destination() == R.id.resclose }
        assertEquals("Unfortunately, Alrovik Kitchen is currently not accepting online orders", text(screen().requireView(), R.id.tvMessage))
        screen().requireView().findViewById<View>(R.id.btnOk).performClick()
        settle { destination() == R.id.home }
        // Nothing reached the cart.
        assertEquals(0, db { it.cartDao().cartSummary.items })

        fragment.viewDataBinding!!.llCheckout.performClick()
        settle { destination() == R.id.resclose }
        // Checkout shows the closed message instead.
        assertEquals("Unfortunately, Alrovik Kitchen is currently closed", text(screen().requireView(), R.id.tvMessage))
        screen().requireView().findViewById<View>(R.id.btnOk).performClick()
        settle { destination() == R.id.home }

        // told to go back, home goes back (to the start screen below it, which opens a new home)
        fragment.showRestaurantIsClosed("closed", true)
        settle { destination() == R.id.resclose }
        screen().requireView().findViewById<View>(R.id.btnOk).performClick()
        // With go back set, OK removes this home fragment.
        settle { !fragment.isAdded }
    }

    @Test
    fun aGuestIsSentToLoginFromCheckoutReservationAndProfile() {
        val b = startHome(user = false).viewDataBinding!!
        // Each entry is tried in turn from home as a guest, going back after each one.
        for (entry in listOf(b.llCheckout, b.ivReservation, b.ivProfile)) {
            entry.performClick()
            settle { destination() == R.id.login }
            activity.onBackPressedDispatcher.onBackPressed()
            settle { destination() == R.id.home }
        }
    }

    /** The live threads of java.util.Timer (home's offers slider is the app's only one). */
    private fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    @Test
    fun homesOtherEntriesOpenTheirScreens() {
        val b = startHome().viewDataBinding!!
        // The count with one home view is the baseline for the check at the end.
        val sliderTimers = timers()
        b.ivProfile.performClick()
        settle { destination() == R.id.profile_edit }
        activity.onBackPressedDispatcher.onBackPressed()
        settle { destination() == R.id.home }
        home().viewDataBinding!!.ivReservation.performClick()
        settle { destination() == R.id.reservation }
        assertEquals("1", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("restaurant_id"))
        activity.onBackPressedDispatcher.onBackPressed()
        settle { destination() == R.id.home }

        // dine-in asks for the camera first, then opens the scan screen
        val fragment = home()
        assertEquals(View.VISIBLE, fragment.viewDataBinding!!.llDineIn.visibility)
        fragment.viewDataBinding!!.llDineIn.performClick()
        assertEquals(R.id.home, destination())
        // The camera permission is requested while home stays the destination.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Delivers the permission result by hand; a grant result of 0 is
        // PackageManager.PERMISSION_GRANTED.
        fragment.onRequestPermissionsResult(201, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        settle { destination() == R.id.dine_in_scan }
        activity.onBackPressedDispatcher.onBackPressed()
        settle { destination() == R.id.home }

        home().viewDataBinding!!.ivShare.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The share button starts a chooser, and the send intent is its EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Checkout Alrovik App."))
        // Sharing leaves no last order id set.
        assertNull(prefs.lastOrderId)

        // each return rebuilt home's view; the slider's timer of each view left ended with it
        settle { timers() == sliderTimers }
    }
}
