/*
 * Runs the app's address flows end to end under Robolectric: the cart's address dialog, its
 * new-address form with its checks, and the address book's add, cancel and edit. Setup signs in
 * customer 101, puts one item in the cart, launches MainActivity, waits for home and records every
 * "cart_address" broadcast. Tests reach screens through the nav host, drive views by id and wait
 * with waitUntil. They then check what the backend data stores and what the cart was sent.
 */
package com.alrovik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.data.model.Address
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.address_book.AddressBook
import com.alrovik.ui.address_dialog.AddressDialog
import com.alrovik.ui.address_dialog.NewAddress
import com.alrovik.ui.base.Application
import com.alrovik.ui.cart.CartCheckout
import com.alrovik.ui.home.HomeFragment
import com.alrovik.ui.main.MainActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AddressTest : AppTestSupport() {

    /**
     * Read from the Robolectric application on each use, as preferences is below.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val preferences get() = AppModule.providePreferences(context)
    /**
     * Filled by the receiver registered in setup; sentAddress expects exactly one entry, so a
     * second broadcast would fail the test.
     */
    private val cartAddresses = ArrayList<Intent>()
    private lateinit var activity: MainActivity

    @Before
    fun startSignedIn() {
        // Marks the welcome as read, as Welcome does on tap, so the launch is expected to go on to
        // home.
        preferences.setWelcomed(true)
        // read as the server sends it, whether the model's id is a String or an Int
        preferences.saveLoggedInUserDetails(Gson().fromJson("""{"id": 101, "first_name": "Sam", "last_name": "Lee"}""", UserDetails::class.java))
        preferences.saveCurrentPostcode(Postcode(post_code = "SW1A1AA"))
        // The cart row (4 at 3.5, a total of 14) is written on a worker thread, and join() waits
        // for it, so the row is in the database before the activity starts.
        thread { Application.appDatabase!!.cartDao().insertAll(CartItem().apply { id = 111; menu_id = 11; menu_name = "Garlic Bread"; res_id = 1; menu_price = 3.5f; quantity = 4; total = 14f }) }.join()
        activity = launch().get()
        // Each test starts only once home is the current destination.
        waitUntil { destination() == R.id.home }
        // Registered after launch on the activity's context; each matching intent is kept whole,
        // so tests can read both its "address" and its "cancellable" extras.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { cartAddresses.add(intent) }
        }, IntentFilter("cart_address"))
    }

    /**
     * Set by openDialogFromTheCart, so only tests that opened the dialog that way may read it.
     */
    private lateinit var cart: View

    /** Opens the cart from home's basket snippet, then its address dialog; returns the dialog's view once its list has loaded. */
    private fun openDialogFromTheCart(): View {
        val snippets = screen<HomeFragment>().findViewById<RecyclerView>(R.id.rvSnippetItems)
        waitUntil { rows(snippets).isNotEmpty() }
        rows(snippets)[0].performClick()
        cart = screen<CartCheckout>()
        // The change-location link is clicked only after the cart shows its data and enables the
        // link, so the click is not lost.
        waitUntil { cart.findViewById<View>(R.id.llData).visibility == View.VISIBLE && cart.findViewById<View>(R.id.tvChangeLocation).isEnabled }
        cart.findViewById<View>(R.id.tvChangeLocation).performClick()
        val view = screen<AddressDialog>()
        waitUntil { (view.findViewById<RecyclerView>(R.id.rvAddress).adapter?.itemCount ?: 0) > 0 }
        return view
    }

    /**
     * Waits for a resumed fragment of type T with a view among the nav host's children and returns
     * that view; lastOrNull takes the newest when several instances are attached.
     */
    private inline fun <reified T : Fragment> screen(): View {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        var found: T? = null
        waitUntil { found = host.childFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.isResumed && it.view != null }; found != null }
        return found!!.requireView()
    }

    /**
     * The list is measured 1080 px wide and up to 4000 px tall, then laid out by hand, so the
     * RecyclerView creates its child rows; only rows that fit in that height are returned.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Uses the row's tvTitle when it has one; otherwise the row itself must be a TextView, because
     * the cast fails for anything else.
     */
    private fun label(row: View) = row.findViewById<TextView>(R.id.tvTitle)?.text?.toString() ?: (row as TextView).text.toString()

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Reads under the same lock the test holds when writing backend data; single() fails unless
     * exactly one address has this id.
     */
    private fun storedAddress(id: Int): JsonObject = synchronized(backend.data()) { backend.data().getAsJsonArray("addresses").map { it.asJsonObject }.single { it["id"].asInt == id } }

    private fun sentAddress() = Gson().fromJson(cartAddresses.single().getStringExtra("address"), Address::class.java)

    @Test
    fun cartDialogListsDeliverableAddressesFirstAndPickingOneGivesTheCartItsDeliveryCharge() {
        val view = openDialogFromTheCart()
        val rows = rows(view.findViewById(R.id.rvAddress))
        // Deliverable addresses come first, so the dialog's order differs from the address book's
        // Home, Work, Other.
        assertEquals(listOf("Home", "Other", "Outside the delivery area", "Work"), rows.map(::label))
        // Row 0, Home, is address 1, which has a delivery charge of 2.5.
        rows[0].performClick()
        waitUntil { cartAddresses.isNotEmpty() && destination() == R.id.cart_checkout }
        val picked = sentAddress()
        assertEquals(1, picked.id)
        assertTrue(picked.deliverable)
        assertEquals(2.5f, picked.deliveryCharge)
        assertTrue(cartAddresses.single().getBooleanExtra("cancellable", false))
        assertEquals(1, preferences.currentAddress!!.id)
        // the address shows at once, the fee once the cart is recalculated
        waitUntil { cart.findViewById<TextView>(R.id.tvAddress).text.toString() == "${picked.flat_no}, ${picked.address}" &&
            cart.findViewById<TextView>(R.id.tvDeliveryFee).text.toString() == "£2.50" }
    }

    @Test
    fun newAddressInTheDialogIsLookedUpSavedAndSentToTheCart() {
        val view = openDialogFromTheCart()
        view.click(R.id.tvNewAddress)
        // Typed in lower case with a space; the stored zipcode comes back as "SW1A1AA", in upper
        // case without the space.
        view.type(R.id.etPostcode, "sw1a 1aa")
        view.click(R.id.btnSearchPostcode)
        waitUntil { view.findViewById<EditText>(R.id.etCity).text.toString() == "London" }
        assertEquals("The Mall,St James's", view.findViewById<EditText>(R.id.etStreet).text.toString())
        view.type(R.id.etFlatNo, "5")
        view.findViewById<RadioButton>(R.id.rbWork).isChecked = true
        view.click(R.id.tvConfirmNewAddress)
        waitUntil { cartAddresses.isNotEmpty() }
        // the list, reloaded to check the new address's delivery, holds each address once
        assertEquals(listOf("Home", "Other", "Work", "Outside the delivery area", "Work"), rows(view.findViewById(R.id.rvAddress)).map(::label))
        val saved = sentAddress()
        assertEquals(2.5f, saved.deliveryCharge)
        val stored = storedAddress(saved.id)
        // The stored address joins street and city with a comma, so "The Mall,St James's" and
        // "London" give "The Mall,St James's,London"; customer_id is the signed-in user's 101.
        assertEquals(listOf("101", "Work", "5", "The Mall,St James's,London", "SW1A1AA"),
            listOf("customer_id", "title", "flat_no", "address", "zipcode").map { stored[it].asString })
        // The cart shows the flat number, then a comma and a space, then the stored address.
        waitUntil { destination() == R.id.cart_checkout && cart.findViewById<TextView>(R.id.tvAddress).text.toString() == "5, The Mall,St James's,London" }
    }

    @Test
    fun dialogFormRefusesMissingFieldsUnknownPostcodesAndAddressesOutsideTheDeliveryArea() {
        val view = openDialogFromTheCart()
        view.click(R.id.tvNewAddress)
        val street = view.findViewById<EditText>(R.id.etStreet)
        val city = view.findViewById<EditText>(R.id.etCity)
        // Each confirm stops at the first failing check, in this order: postcode, street, street
        // format, city, city format, house number. The postcode lookup comes only after all of
        // them pass.
        view.click(R.id.tvConfirmNewAddress)
        assertEquals("Please enter postcode", ShadowToast.getTextOfLatestToast())

        view.type(R.id.etPostcode, "ZZ9 9ZZ")
        // An unknown postcode raises the "Invalid Postcode" dialog, and confirming that dialog
        // clears the field.
        view.click(R.id.btnSearchPostcode)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle)?.text == "Invalid Postcode" }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        assertEquals("", view.findViewById<EditText>(R.id.etPostcode).text.toString())

        view.type(R.id.etPostcode, "M1 1AE")
        view.click(R.id.tvConfirmNewAddress)
        // A missing value sets an error on its field, while a malformed one shows a toast instead.
        assertEquals("Please enter street", street.error)
        view.type(R.id.etStreet, "--/")
        view.click(R.id.tvConfirmNewAddress)
        assertEquals("Please enter valid street", ShadowToast.getTextOfLatestToast())
        view.type(R.id.etStreet, "Piccadilly")
        view.click(R.id.tvConfirmNewAddress)
        assertEquals("Please enter city", city.error)
        view.type(R.id.etCity, "M")
        view.click(R.id.tvConfirmNewAddress)
        assertEquals("Please enter valid city", ShadowToast.getTextOfLatestToast())
        view.type(R.id.etCity, "Manchester")
        view.click(R.id.tvConfirmNewAddress)
        assertEquals("Please enter house number/name", view.findViewById<EditText>(R.id.etFlatNo).error)

        // complete, looked up on confirm, saved, but outside the restaurant's delivery area
        view.type(R.id.etFlatNo, "3")
        view.click(R.id.tvConfirmNewAddress)
        waitUntil { destination() == R.id.cart_checkout }
        assertEquals("Sorry, entered address is not deliverable", ShadowToast.getTextOfLatestToast())
        assertTrue(cartAddresses.isEmpty())
        // The address is saved even though it is refused for delivery; the new record is id 6, the
        // same id the address-book test finds its added address under.
        assertEquals("M11AE", storedAddress(6)["zipcode"].asString)
    }

    @Test
    fun addressBookListsTheUsersAddressesAddsOneAndCancels() {
        MainActivity.navController.navigate(R.id.address_book)
        var view = screen<AddressBook>()
        var list = view.findViewById<RecyclerView>(R.id.rvAddresses)
        waitUntil { list.adapter!!.itemCount == 3 }
        assertEquals(listOf("Home", "Work", "Other"), rows(list).map(::label))

        view.click(R.id.tvAddAddress)
        waitUntil { destination() == R.id.new_address }
        screen<NewAddress>().click(R.id.tvCancel)
        waitUntil { destination() == R.id.address_book }

        screen<AddressBook>().click(R.id.tvAddAddress)
        waitUntil { destination() == R.id.new_address }
        val form = screen<NewAddress>()
        form.type(R.id.etPostcode, "LS1 4AP")
        form.click(R.id.btnSearchPostcode)
        // The lookup fills the street as "Wellington Street, Leeds"; the city field is typed
        // separately.
        waitUntil { form.findViewById<EditText>(R.id.etStreet).text.toString() == "Wellington Street, Leeds" }
        form.type(R.id.etCity, "Leeds")
        form.type(R.id.etFlatNo, "9")
        form.click(R.id.tvConfirmNewAddress)
        waitUntil { destination() == R.id.address_book }
        // The book's earlier view is not reused after returning from the form; screen fetches the
        // current view before its row count is awaited.
        view = screen<AddressBook>()
        list = view.findViewById(R.id.rvAddresses)
        waitUntil { list.adapter!!.itemCount == 4 }
        // The added record, id 6, belongs to customer 101, and its postcode is stored as "LS14AP",
        // without the space.
        assertEquals(listOf("101", "9", "LS14AP"), listOf("customer_id", "flat_no", "zipcode").map { storedAddress(6)[it].asString })
    }

    @Test
    fun addressBookEditsAnAddressInItsPrefilledForm() {
        MainActivity.navController.navigate(R.id.address_book)
        val list = screen<AddressBook>().findViewById<RecyclerView>(R.id.rvAddresses)
        waitUntil { list.adapter!!.itemCount == 3 }
        // The llEdit control inside row 0, Home, opens the form for address 1.
        rows(list)[0].findViewById<View>(R.id.llEdit).performClick()
        waitUntil { destination() == R.id.new_address }
        val form = screen<NewAddress>()
        val fields = listOf(R.id.etPostcode, R.id.etFlatNo, R.id.etStreet, R.id.etCity)
        assertEquals(listOf("SW1A2AA", "10", "Downing Street", "London"), fields.map { form.findViewById<EditText>(it).text.toString() })
        assertTrue(form.findViewById<RadioButton>(R.id.rbHome).isChecked)
        form.type(R.id.etFlatNo, "11")
        form.click(R.id.tvConfirmNewAddress)
        waitUntil { destination() == R.id.address_book }
        // Only the flat number changed; the stored address stays street and city joined by a
        // comma, and the title stays "Home".
        assertEquals(listOf("11", "Downing Street,London", "Home"), listOf("flat_no", "address", "title").map { storedAddress(1)[it].asString })

        // the address dialog's form is prefilled the same way
        MainActivity.navController.navigate(R.id.address_dialog, bundleOf("hideList" to true, "saved_address" to storedAddress(1).toString()))
        val dialog = screen<AddressDialog>()
        assertEquals(listOf("SW1A2AA", "11", "Downing Street", "London"), fields.map { dialog.findViewById<EditText>(it).text.toString() })
    }

    @Test
    fun newAddressWhoseLookupFindsNoStreetOrTownIsNotSaved() {
        synchronized(backend.data()) {
            // Adds a postcode record for BT11AA whose lookup, per the test name, finds no street
            // or town; the write happens under the same lock that storedAddress reads with.
            backend.list("postcodes").add(Gson().toJsonTree(Postcode("BT11AA", "", "", "", "54.5996", "-5.9301")))
        }
        MainActivity.navController.navigate(R.id.address_book)
        screen<AddressBook>().click(R.id.tvAddAddress)
        waitUntil { destination() == R.id.new_address }
        val form = screen<NewAddress>()
        form.type(R.id.etPostcode, "BT1 1AA")
        // Street and city are typed by hand, so only the lookup's result can refuse the save.
        form.type(R.id.etStreet, "Castle Place")
        form.type(R.id.etCity, "Belfast")
        form.type(R.id.etFlatNo, "2")
        form.click(R.id.tvConfirmNewAddress)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please Enter valid postcode" }
        assertEquals("", form.findViewById<EditText>(R.id.etPostcode).text.toString())
        assertEquals(R.id.new_address, destination())
        // Still five addresses, so nothing was added; in the other tests, a newly saved address
        // becomes id 6.
        assertEquals(5, synchronized(backend.data()) { backend.list("addresses").size() })
    }
}
