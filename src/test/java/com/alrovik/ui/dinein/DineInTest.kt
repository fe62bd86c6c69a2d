/*
 * Robolectric tests that drive the dine-in flows of MainActivity by navigating its nav controller,
 * tapping views and waiting on the destination, the preferences, Room rows and the JSON backend
 * from AppTestSupport. The @Before step writes a signed-in user and a postcode into the
 * preferences before launching, so the activity starts on home. Most flows follow one order: open
 * the scan screen, submit a code, wait for the dine-in user the settings chain saves, then confirm
 * to reach the dine-in menu. Tests change what the server answers by editing backend.data() inside
 * synchronized blocks before acting. They then check Room through db, which runs each query on its
 * own thread.
 */
package com.alrovik.ui.dinein

import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.alrovik.AppTestSupport
import com.alrovik.R
import com.alrovik.backend.Backend
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DineInCartItem
import com.alrovik.data.model.EposCustomer
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.ui.dinein_history.DineInHistory
import com.alrovik.ui.dinein_scan.DineInScan
import com.alrovik.ui.dinein_scan.DineInSettingsViewModel
import com.alrovik.ui.main.MainActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

/** Dine-in: the scan (code, table, guests), the table picker, the dine-in history. */
@RunWith(RobolectricTestRunner::class)
class DineInTest : AppTestSupport() {

    private val prefs by lazy { AppModule.providePreferences(RuntimeEnvironment.getApplication()) }
    private lateinit var activity: MainActivity

    @Before
    fun signedIn() {
        // These writes must come before launch(): the activity reads them on start and would
        // otherwise open on the welcome or postcode screens.
        prefs.setWelcomed(true)
        prefs.saveLoggedInUserDetails(UserDetails(id = 101, first_name = "Sam", last_name = "Lee"))
        prefs.saveCurrentPostcode(Postcode(post_code = "SW1A 1AA"))
        activity = launch().get()
        // Each test starts from home, so the navigate calls in the helpers begin from a settled
        // back stack.
        waitUntil { destination() == R.id.home }
    }

    /**
     * Takes the fragment added last to the nav host's child manager, which is the screen now
     * shown. requireView throws while that fragment has no view yet, which is why openScan wraps
     * its use in runCatching.
     */
    private fun top() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.last().requireView()
    /**
     * The cast to T is unchecked, so a wrong type only fails where the caller uses the view.
     */
    private fun <T : View> v(id: Int): T = top().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Runs the query on a new thread and joins it, keeping it off the main thread, where Room
     * refuses queries by default. The one-slot array carries the result back out of the thread.
     */
    private fun <T> db(query: () -> T): T = arrayOfNulls<Any>(1).also { thread { it[0] = query() }.join() }[0] as T
    /**
     * Every row of the dine-in cart table, read through db; Application.appDatabase must already
     * be set or the !! throws.
     */
    private fun dineInCart() = db { Application.appDatabase!!.dineinCartItemDao().getAll() }

    private fun openScan() {
        // Navigates straight to the scan destination without the camera permission step that home
        // asks for.
        MainActivity.navController.navigate(R.id.dine_in_scan)
        // The destination changes before the fragment's view exists, so the wait also needs the
        // code field to be found.
        waitUntil { destination() == R.id.dine_in_scan && runCatching { top().findViewById<View>(R.id.etCode) != null }.getOrDefault(false) }
    }

    private fun submitCode(code: String) {
        // Only submits; the answer comes back asynchronously, so callers wait on a toast, the
        // preferences or the after-scan panel.
        v<EditText>(R.id.etCode).setText(code)
        v<View>(R.id.btnCodeSubmit).performClick()
    }

    /** Rows of the list [id] on the screen on top, laid out. */
    private fun rows(id: Int): RecyclerView = v<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 1080, 4000) }

    /**
     * For each laid-out row it takes the first of textIds found in it and drops rows that have
     * none, so headers and items read into one list. For example, menu() gives ["Starters",
     * "Garlic Bread", "Tomato Soup"], a header and then its items.
     */
    private fun texts(id: Int, vararg textIds: Int): List<String> = rows(id).let { list ->
        (0 until list.childCount).mapNotNull { i -> textIds.toList().firstNotNullOfOrNull { list.getChildAt(i).findViewById<TextView?>(it) }?.text?.toString() }
    }

    private fun menu() = texts(R.id.rvMenu, R.id.tvMenuTitle, R.id.tvTitle)
    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due, such as delayed
     * tap guards and the menu's poll.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Scans "ALR1,3" and confirms: the dine-in menu for table 3, its first category loaded. */
    private fun openMenu() {
        openScan()
        submitCode("ALR1,3")
        waitUntil { prefs.dineinUser != null }
        v<View>(R.id.btnConfirm).performClick()
        // Three rows here are the first category's header and its two items, which shows the menu
        // data has arrived.
        waitUntil { destination() == R.id.dine_in_home && menu().size == 3 }
    }

    /** Taps the menu row [name] (after the menu's one-second tap guard): the item sheet opens. */
    private fun tapMenu(name: String) {
        // 1100 ms gives a 100 ms margin past the guard; a tap inside the guard would be ignored.
        idle(1100)
        // first throws if no laid-out row has that title, for example when the item sits in
        // another category.
        rows(R.id.rvMenu).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            .first { it.findViewById<TextView?>(R.id.tvMenuTitle)?.text == name }.performClick()
    }

    /** Adds [name] through its item sheet with [extra] more of it and the options [options] ticked. */
    private fun add(name: String, extra: Int = 0, options: List<Int> = emptyList()) {
        tapMenu(name)
        waitUntil { destination() == R.id.menu_addon_ingredients }
        // Each plus raises the sheet's quantity by one from 1, so extra = 1 adds a quantity of 2.
        repeat(extra) { v<View>(R.id.ivPlus).performClick() }
        // Options are indexes into the add-on list's children; setting isChecked directly ticks
        // them without a click.
        options.forEach { (v<ViewGroup>(R.id.llAddons).getChildAt(it) as CheckBox).isChecked = true }
        v<View>(R.id.btnAdd).performClick()
        // back on the menu, whose view is made again: it reloads and shows its first category
        waitUntil { destination() == R.id.dine_in_home && menu().firstOrNull() == "Starters" }
    }

    private fun showMains() {
        chip(R.id.rvMenuCategory, "Mains")
        // Mains shows its first sub-category header, Grill, followed by that sub-category's one
        // item.
        waitUntil { menu() == listOf("Grill", "Ribeye Steak") }
    }

    /**
     * Category chips hold a tvCategory view; for sub-category chips the row itself is the
     * TextView, so the lookup falls back to casting the row.
     */
    private fun chip(list: Int, name: String) = rows(list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        .first { (it.findViewById<TextView?>(R.id.tvCategory) ?: it as TextView).text == name }.performClick()

    /**
     * Gives one [quantity, add-on text, total] triple per cart row of that name, so a merged line
     * gives one triple and separate lines give several. A null add-on name reads as "".
     */
    private fun line(name: String) = dineInCart().filter { it.menu_name == name }.map { listOf(it.quantity, it.addon_name ?: "", it.total) }

    @Test
    fun codeWithTableLoadsTheSettingsChainCountsGuestsAndConfirmOpensTheMenu() {
        openScan()
        submitCode("ALR1,3")
        // The settings chain loads asynchronously, so both the panel and the saved user must
        // appear before any of its results are read.
        waitUntil { v<View>(R.id.llAfterScan).visibility == View.VISIBLE && prefs.dineinUser != null }
        assertEquals("Alrovik Kitchen", text(R.id.tvRestaurant))
        assertEquals("3", text(R.id.tvTableNumber))
        // These values come from the chain's separate answers: restaurant, QR code, users, tables,
        // site settings and payment methods.
        assertEquals("9001", prefs.currentDineInRestaurantDetail!!.epos_customer!!.id)
        assertEquals("ALR1", prefs.qrCode)
        assertEquals(31, prefs.dineinUser!!.id)
        assertEquals(3, prefs.dineinTablesStatus.size)
        assertEquals(listOf("banquet_day", "banquet_type", "product_image_visible", "service_charge_percent"),
            Application.dineinSiteSettings.map { it.key })
        assertEquals(2, Application.paymentMethods.size)

        // After a decrease the count reads 1; three increases and one decrease then give 1 + 3 − 1
        // = 3.
        v<View>(R.id.ivDecrease).performClick()
        assertEquals("1", text(R.id.tvGuestCount))
        repeat(3) { v<View>(R.id.ivIncrease).performClick() }
        v<View>(R.id.ivDecrease).performClick()
        assertEquals("3", text(R.id.tvGuestCount))
        v<View>(R.id.btnConfirm).performClick()
        waitUntil { destination() == R.id.dine_in_home }
        val args = MainActivity.navController.currentBackStackEntry!!.arguments!!
        // "13" is table 3's id in the backend data. createdOrderId 0 and fromHistory false mark a
        // fresh scan rather than a continued order.
        assertEquals(listOf("ALR1", "3", "13", 3, 0, false, "1"),
            listOf(args.getString("qrCode"), args.getString("tableNumber"), args.getString("tableId"), args.getInt("guests"),
                args.getInt("createdOrderId"), args.getBoolean("fromHistory"), args.getString("restaurantId")))
    }

    @Test
    fun codesAndTablesAreValidated() {
        openScan()
        // An empty code is rejected before any request, so the toast is read at once without
        // waiting.
        submitCode("")
        assertEquals("Please enter restaurant code", toast())
        submitCode("NOPE")
        waitUntil { toast() == "Invalid restaurant code" }
        submitCode("HRB2") // another restaurant's code
        waitUntil { toast()!!.startsWith("It seems the QR code you are scanning is not for Alrovik") }
        // The text after the comma is the table number; table 2 is occupied in the backend data.
        submitCode("ALR1,2") // occupied
        waitUntil { toast() == "Sorry!! It seems selected table is not vacant" }
        submitCode("ALR1,99")
        waitUntil { toast() == "Table 99 not found" }
        // No failure showed the after-scan panel or left the scan screen.
        assertEquals(View.GONE, v<View>(R.id.llAfterScan).visibility)
        assertEquals(R.id.dine_in_scan, destination())
    }

    @Test
    fun codeWithoutTableOpensThePickerWhichReturnsAVacantTableOnly() {
        openScan()
        // A code with no table number opens the table picker instead of the panel.
        submitCode("ALR1")
        waitUntil { destination() == R.id.tables_dialog }
        waitUntil { rows(R.id.rvTables).childCount == 4 }
        // An occupied table is refused with a toast and the picker stays open.
        rows(R.id.rvTables).getChildAt(1).performClick() // table 2, occupied
        assertEquals("Sorry!! It seems selected table is not vacant", toast())
        assertEquals(R.id.tables_dialog, destination())
        // Row index 2 is table 3, which is vacant; choosing it returns to the scan screen with
        // that table set.
        rows(R.id.rvTables).getChildAt(2).performClick() // table 3
        waitUntil { destination() == R.id.dine_in_scan && v<View>(R.id.llAfterScan).visibility == View.VISIBLE }
        assertEquals("3", text(R.id.tvTableNumber))
        waitUntil { prefs.dineinUser != null }
        v<View>(R.id.btnConfirm).performClick()
        waitUntil { destination() == R.id.dine_in_home }
        assertEquals("13", MainActivity.navController.currentBackStackEntry!!.arguments!!.getString("tableId"))
    }

    /** A users answer of the settings chain of [vm] other than [earlier] has come and been handled (it shows nothing). */
    private fun usersAnswered(vm: DineInSettingsViewModel<*>, earlier: Any? = null) = vm.lvGetDineinUserMiniList.value
        ?.let { it !== earlier && it.hasBeenHandled && it.peekContent().status == Status.SUCCESS } == true

    /**
     * JsonObject.add replaces the existing "users" member. The lock keeps the backend from reading
     * the array while it is being swapped.
     */
    private fun setUsers(json: String) = synchronized(backend.data()) { business().add("users", JsonParser.parseString(json)) }

    @Test
    fun aRescanKeepsOnlyTheNewAnswersAndAnEmptyUserListSavesNoUser() {
        openScan()
        submitCode("ALR1,3")
        waitUntil { prefs.dineinUser?.id == 31 }
        // The next scan's users answer will carry user 32 instead of user 31.
        setUsers("""[{"id": 32, "name": "Tills"}]""")
        submitCode("ALR1,3")
        waitUntil { prefs.dineinUser?.id == 32 }
        // The counts are unchanged after a second scan, so each scan replaces the settings and
        // table lists instead of appending to them.
        assertEquals(4, Application.dineinSiteSettings.size)
        assertEquals(3, prefs.dineinTablesStatus.size)

        // Reaches the scan fragment's view model to watch its users event directly, since an empty
        // answer changes nothing visible.
        val scan = ((activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.last() as DineInScan).getViewModel()
        // Kept so the wait below needs a newer event than this one.
        val earlier = scan.lvGetDineinUserMiniList.value
        setUsers("[]")
        submitCode("ALR1,3")
        waitUntil { usersAnswered(scan, earlier) }
        // An empty user list leaves the user saved by the previous scan in place.
        assertEquals(32, prefs.dineinUser!!.id)
        assertEquals(View.VISIBLE, v<View>(R.id.llAfterScan).visibility)
    }

    // ------------------------------------------------------------------ the dine-in menu and cart

    @Test
    fun menuShowsGreetingCategoriesSubCategoriesAndSearch() {
        synchronized(backend.data()) {
            // Turns product images on and gives item 101 a local image URL, so the row's image
            // view is shown.
            Backend.findBy(business().getAsJsonArray("site_settings"), "key", "product_image_visible").addProperty("value", "yes")
            Backend.findById(business().getAsJsonArray("menus"), "101").addProperty("image_url", "file:///garlic-bread.jpg")
        }
        openMenu()
        assertEquals("Hi, Sam", text(R.id.tvUserName))
        // Row 1 is the first item under the Starters header.
        assertEquals(View.VISIBLE, rows(R.id.rvMenu).getChildAt(1).findViewById<View>(R.id.ivMenuItem).visibility) // the image setting is on
        assertEquals(listOf("Starters", "Mains"), texts(R.id.rvMenuCategory, R.id.tvCategory)) // no disabled or sub-categories
        assertEquals(listOf("Starters", "Garlic Bread", "Tomato Soup"), menu()) // no item that is not for dine-in, no banquet item
        showMains()
        assertEquals(listOf("Grill", "Curry"), texts(R.id.rvMenuSubCategory, R.id.tvChildName))
        chip(R.id.rvMenuSubCategory, "Curry")
        waitUntil { menu() == listOf("Curry", "Lamb Curry") }
        // "SOUP" in capitals still finds Tomato Soup, which is in Starters while Curry is
        // selected, so the search is case-insensitive and covers the whole menu.
        v<EditText>(R.id.etSearch).setText("SOUP")
        assertEquals(listOf("Tomato Soup"), menu())
        // The close icon appears once the search has text.
        assertEquals(View.VISIBLE, v<View>(R.id.ivCloseMenu).visibility)
        v<EditText>(R.id.etSearch).setText("pizza")
        assertEquals(View.VISIBLE, v<View>(R.id.llNoData).visibility)
        v<EditText>(R.id.etSearch).setText("") // clearing the search shows the category's rows again
        assertEquals(listOf("Curry", "Lamb Curry"), menu())
    }

    @Test
    fun ordinaryItemsShowEveryDayAndBanquetItemsOnlyOnABanquetDay() {
        synchronized(backend.data()) {
            // Listing every weekday makes today a banquet day whatever day the test runs on.
            Backend.findBy(business().getAsJsonArray("site_settings"), "key", "banquet_day")
                .addProperty("value", "monday,tuesday,wednesday,thursday,friday,saturday,sunday")
        }
        openScan()
        submitCode("ALR1,3")
        waitUntil { prefs.dineinUser != null }
        v<View>(R.id.btnConfirm).performClick()
        // Four rows: the header, the two ordinary starters and the banquet item.
        waitUntil { destination() == R.id.dine_in_home && menu().size == 4 }
        assertEquals(listOf("Starters", "Garlic Bread", "Tomato Soup", "Banquet Platter"), menu())
    }

    @Test
    fun addingItemsFillsTheDineInCartByTheMergeRulesAndTheCheckoutBarShowsTheTotal() {
        openMenu()
        add("Garlic Bread", extra = 1)
        // Quantity 2 at £4.50 each: 2 × 4.5 = 9.
        waitUntil { line("Garlic Bread") == listOf(listOf(2, "", 9f)) }
        waitUntil { text(R.id.tvTotal) == "Total: £9.00" && v<View>(R.id.llCheckout).visibility == View.VISIBLE }
        add("Garlic Bread") // the same item without options: its line takes the new quantity
        // The new quantity replaces the old one instead of adding to it, so 1 × 4.5 = 4.5.
        waitUntil { line("Garlic Bread") == listOf(listOf(1, "", 4.5f)) }
        showMains()
        // Option 0 is pepper sauce at £1.50, so this line costs 18 + 1.5 = 19.5.
        add("Ribeye Steak", options = listOf(0)) // with an option: a line of its own
        showMains()
        add("Ribeye Steak")
        // The plain steak does not merge into the line with a sauce, so the steak has two lines.
        waitUntil { line("Ribeye Steak").size == 2 }
        assertEquals(listOf(listOf(1, "((Pepper sauce: £1.50))", 19.5f), listOf(1, "", 18f)), line("Ribeye Steak"))
        // 4.5 + 19.5 + 18 = 42.
        waitUntil { text(R.id.tvTotal) == "Total: £42.00" }

        // a delivery cart with items: "clear basket?" first; Confirm empties it and opens the item
        db { Application.appDatabase!!.openHelper.writableDatabase.execSQL("INSERT INTO cart_items (menu_name, quantity, total, addon_price, menu_price, res_id) VALUES ('Naan', 1, 4, 0, 4, 1)") }
        showMains()
        tapMenu("Ribeye Steak")
        // Tapping an item while the delivery cart holds a row asks to clear that basket before the
        // item opens.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { destination() == R.id.menu_addon_ingredients }
        // Confirm emptied the local delivery cart.
        assertEquals(0, db { Application.appDatabase!!.cartDao().cartSummary.items })
        // The server also dropped user 101's cart entry.
        waitUntil { synchronized(backend.data()) { backend.data().getAsJsonObject("user_carts").get("101") == null } } // the server cart too
    }

    @Test
    fun theCartPlacesTheOrderAndTheMenuThenPollsItAndRebuildsTheCart() {
        openMenu()
        add("Garlic Bread", extra = 1)
        waitUntil { v<View>(R.id.llCheckout).visibility == View.VISIBLE }
        // Waits out the checkout bar's one-second tap guard.
        idle(1100)
        v<View>(R.id.llCheckout).performClick()
        waitUntil { destination() == R.id.dine_in_cart && rows(R.id.rvCart).childCount == 1 }
        assertEquals("Total: £9.00", text(R.id.tvTotal))
        v<View>(R.id.btnPlaceOrder).performClick()
        waitUntil { destination() == R.id.dine_in_home }
        val order = synchronized(backend.data()) { business().getAsJsonArray("orders").last().asJsonObject.deepCopy() }
        // The stored total is 10% above the cart's £9.00 (9 × 1.1 = 9.9), and the order carries
        // table 13, one guest and EPOS customer 9001.
        assertEquals(listOf("13", 1, "9001", 9.9), listOf(order["table_id"].asString, order["no_guest"].asInt, order["customer_id"].asString, order["total"].asDouble))
        // Status 2 marks the table as occupied once the order is placed.
        assertEquals(2, synchronized(backend.data()) { Backend.findById(business().getAsJsonArray("tables"), "13")["table_status_id"].asInt }) // occupied

        // the staff change the order on the EPOS; a minute later the menu's poll rebuilds the cart from it
        synchronized(backend.data()) { Backend.findById(business().getAsJsonArray("orders"), order["id"].asString)["order_items"].asJsonArray[0].asJsonObject.addProperty("quantity", 3) }
        // 61 seconds passes the menu's one-minute poll interval.
        idle(61_000)
        // The rebuilt line takes the server's quantity: 3 × 4.5 = 13.5.
        waitUntil { line("Garlic Bread") == listOf(listOf(3, "", 13.5f)) }
        // The rebuilt cart row takes the server order item's id, which lets the next checkout
        // update that item.
        assertEquals(order["order_items"].asJsonArray[0].asJsonObject["id"].asInt, dineInCart()[0].id)

        // checkout again updates the same order, its line keeping its id
        idle(1100)
        v<View>(R.id.llCheckout).performClick()
        waitUntil { destination() == R.id.dine_in_cart && rows(R.id.rvCart).childCount == 1 }
        // With an order already placed, the cart offers an update instead of a new order.
        assertEquals("Update order", text(R.id.btnPlaceOrder))
        v<View>(R.id.btnPlaceOrder).performClick()
        waitUntil { destination() == R.id.dine_in_home }
        val updated = synchronized(backend.data()) { Backend.findById(business().getAsJsonArray("orders"), order["id"].asString).deepCopy() }
        // 13.5 × 1.1 = 14.85, with the same 10% as the first order.
        assertEquals(14.85, updated["total"].asDouble, 0.001)
        assertEquals(order["order_items"].asJsonArray[0].asJsonObject["id"], updated["order_items"].asJsonArray[0].asJsonObject["id"])

        // the staff add a paid note and two extra cheeses (£0.50 each): the rebuilt line counts both cheeses
        val staffLine = { Backend.findById(business().getAsJsonArray("orders"), order["id"].asString)["order_items"].asJsonArray[0].asJsonObject }
        // The note's price of 0.5 and two cheeses at 0.5 each (1.0 in all) are added to the same
        // order line.
        synchronized(backend.data()) { staffLine().apply { addProperty("special_instruction", "Well done"); addProperty("instruction_price", 0.5)
            add("order_item_ingredients", JsonParser.parseString("[{ingredient_name: 'Cheese', price: 0.5, quantity: 2, with: true, total: 1.0}]")) } }
        idle(61_000)
        // Each unit now costs 4.5 + 0.5 + 1.0 = 6, so three units cost 18; the add-on text counts
        // both cheeses.
        waitUntil { line("Garlic Bread") == listOf(listOf(3, "((Extra 2 Cheese: £0.50))", 18f)) }
        // without the cheeses, adding the item again keeps the note's price in the line
        synchronized(backend.data()) { staffLine().add("order_item_ingredients", JsonParser.parseString("[]")) }
        idle(61_000)
        // With the cheeses gone, 3 × (4.5 + 0.5) = 15; the note's price stays in the line.
        waitUntil { line("Garlic Bread") == listOf(listOf(3, "", 15f)) }
        add("Garlic Bread")
        // Quantity 1 replaces 3, and the note's price is kept: 4.5 + 0.5 = 5.
        waitUntil { line("Garlic Bread") == listOf(listOf(1, "", 5f)) }
    }

    /**
     * The first business under "epos". Callers edit what it returns inside
     * synchronized(backend.data()), so the backend never reads a half-made change.
     */
    private fun business() = backend.data().getAsJsonObject("epos").getAsJsonArray("businesses")[0].asJsonObject

    // ------------------------------------------------------------------ history

    /** Profile's "dine in history": the order-history destination with its dine-in tabs. */
    private fun openHistory(tab: Int = 0): RecyclerView {
        // The history reads the dine-in restaurant and the QR code from the preferences, so they
        // are stored before navigating.
        prefs.saveCurrentDineinRestaurant(BusinessRestaurant(id = 1, epos_customer = EposCustomer().apply { id = "9001" }))
        prefs.saveQrCode("ALR1")
        MainActivity.navController.navigate(R.id.order_history, Bundle().apply { putBoolean("isDineIn", true) })
        waitUntil { destination() == R.id.order_history }
        // Tab 0 is the active orders and tab 1 the completed ones.
        if (tab > 0) v<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        // Returns only after at least one row is laid out, so callers can read row 0 straight
        // away.
        waitUntil { rows(R.id.rvOrders).childCount > 0 }
        return rows(R.id.rvOrders)
    }

    private fun orderNumbers(list: RecyclerView): List<String> =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvOrderNumber).text.toString() }

    @Test
    fun historyTabsListTheUsersActiveAndCompletedOrdersAndLoadTheSettingsChain() {
        // Opening the history also runs the settings chain, which saves the dine-in user.
        assertEquals(listOf("Order #7001"), orderNumbers(openHistory()))
        waitUntil { prefs.dineinUser != null }
        val completed = openHistory(1)
        assertEquals(listOf("Order #7000"), orderNumbers(completed))
        // A completed order has no option to continue it.
        assertEquals(View.GONE, completed.getChildAt(0).findViewById<View>(R.id.tvOpenOrder).visibility)
    }

    @Test
    fun viewingAnOrderOpensItsViewAndContinuingItOpensTheMenu() {
        openHistory().getChildAt(0).findViewById<View>(R.id.tvViewOrder).performClick()
        waitUntil { destination() == R.id.dine_in_orderview }
        val view = MainActivity.navController.currentBackStackEntry!!.arguments!!
        // Order 7001 is for two guests at table 2.
        assertEquals(listOf("7001", 2, "2"), listOf(view.getString("orderId"), view.getInt("guests"), view.getString("tableNumber")))

        // an empty delivery cart: the menu opens on the order and rebuilds the dine-in cart from it
        db { Application.appDatabase!!.dineinCartItemDao().insertAll(DineInCartItem().apply { menu_id = 101; quantity = 1 }) }
        // Pops back to home before reopening the history.
        MainActivity.navController.popBackStack()
        openHistory().getChildAt(0).findViewById<View>(R.id.tvOpenOrder).performClick()
        waitUntil { destination() == R.id.dine_in_home }
        val home = MainActivity.navController.currentBackStackEntry!!.arguments!!
        // Continuing passes the order's id 7001 with fromHistory true and table 2's id, "12".
        assertEquals(listOf("ALR1", "2", "12", 2, 7001, true, "1"), listOf(home.getString("qrCode"), home.getString("tableNumber"),
            home.getString("tableId"), home.getInt("guests"), home.getInt("createdOrderId"), home.getBoolean("fromHistory"), home.getString("restaurantId")))
        // The unnamed row inserted above must be gone for the names to match, so the rebuild
        // replaces the dine-in cart instead of adding to it.
        waitUntil { dineInCart().map { it.menu_name }.toSet() == setOf("Garlic Bread", "Ribeye Steak") }

        // a delivery cart with items: "Start new basket?", then the order's items fill the dine-in cart
        db { Application.appDatabase!!.openHelper.writableDatabase.execSQL("INSERT INTO cart_items (menu_name, quantity, total, addon_price, menu_price, res_id) VALUES ('Naan', 1, 4, 0, 4, '1')") }
        // Goes home first so the history opens again with the delivery cart now full.
        MainActivity.navController.navigate(R.id.home)
        openHistory().getChildAt(0).findViewById<View>(R.id.tvOpenOrder).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Start new basket?", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        // Confirming clears the delivery basket and fills the dine-in cart with the order's two
        // items.
        waitUntil { destination() == R.id.dine_in_home && dineInCart().size == 2 }
        assertEquals(setOf("Garlic Bread", "Ribeye Steak"), dineInCart().map { it.menu_name }.toSet())
        // Each rebuilt row belongs to restaurant 1.
        assertTrue(dineInCart().all { it.res_id == 1 })
    }

    @Test
    fun historyOpensWithoutAStoredRestaurantOrWithAnEmptyUserList() {
        // Waits for home to store its restaurant so it can be put back after the first check.
        waitUntil { prefs.currentRestaurantDetail != null }
        val restaurant = prefs.currentRestaurantDetail
        prefs.saveCurrentRestaurant(null)
        MainActivity.navController.navigate(R.id.order_history, Bundle().apply { putBoolean("isDineIn", true) })
        waitUntil { destination() == R.id.order_history }
        // With no stored restaurant the history still opens, with an empty list.
        assertEquals(0, rows(R.id.rvOrders).childCount)

        MainActivity.navController.popBackStack()
        prefs.saveCurrentRestaurant(restaurant)
        setUsers("[]")
        assertEquals(listOf("Order #7001"), orderNumbers(openHistory()))
        // The order list is a child fragment in ordersContainer, not the nav host's top fragment.
        val history = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.fragments.last().childFragmentManager.findFragmentById(R.id.ordersContainer) as DineInHistory
        waitUntil { usersAnswered(history.getViewModel()) }
        // An empty user list saves no dine-in user.
        assertEquals(null, prefs.dineinUser)
    }

    @Test
    fun continuingAnOrderIntoAFullBasketGivesEachLineItsOwnAddOnPrice() {
        synchronized(backend.data()) { // the steak of order 7001 with pepper sauce
            // Item 1 of order 7001 is the steak; a 1.5 add-on price stands for its pepper sauce.
            Backend.findById(business().getAsJsonArray("orders"), "7001")["order_items"].asJsonArray[1].asJsonObject.addProperty("addons_price", 1.5)
        }
        db { Application.appDatabase!!.openHelper.writableDatabase.execSQL("INSERT INTO cart_items (menu_name, quantity, total, addon_price, menu_price, res_id) VALUES ('Naan', 1, 4, 0, 4, '1')") }
        openHistory().getChildAt(0).findViewById<View>(R.id.tvOpenOrder).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        backend.stop() // the menu cannot load the order, so the basket stays as the history filled it
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        waitUntil { destination() == R.id.dine_in_home && dineInCart().size == 2 }
        // Each line keeps its own add-on price: the bread has none and the steak costs 18 + 1.5 =
        // 19.5.
        assertEquals(listOf(listOf(1, "", 4.5f)), line("Garlic Bread"))
        assertEquals(listOf(listOf(1, "", 19.5f)), line("Ribeye Steak"))
    }
}
