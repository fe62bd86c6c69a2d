package com.alrovik.ui.cart

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.adapter.DefaultInstructionsAdapter
import com.alrovik.data.adapter.SurchargesAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Cart
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.Header
import com.alrovik.data.model.Menu
import com.alrovik.data.model.MenuItemNew
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.TimeSlots
import com.alrovik.data.model.UploadCartItems
import com.alrovik.data.model.UserDetails
import com.alrovik.data.model.Variant
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.interfaces.MoneyTextWatcher
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.getCurrencySymbol
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

// Cart screen: wires up the charity, delivery instruction, cart item and surcharge views,
// and handles item quantity changes in the local database and the cart.
@AndroidEntryPoint(BaseFragment::class)
class CartCheckout : Hilt_CartCheckout<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {
    // Receives a newly chosen delivery address and applies it to the checkout
    private var broadcastReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        // Parses the "address" extra as JSON into an Address, stores it as both the deliverable
        // and the default address and saves it as the current address, so the next screen load
        // starts from it too. The "cancellable" extra picks how far the refresh goes: false passes
        // true to updateAddress, whose cartCalculations call then goes on to validate and create
        // the order, while true only redraws the address, map and amounts.
        override fun onReceive(context: Context, intent: Intent) {
            deliverableAddress = Gson().fromJson(intent.getStringExtra("address").toString(), Address::class.java)
            myPreferences.saveCurrentAddress(deliverableAddress)
            defaultAddress = deliverableAddress
            if (!intent.getBooleanExtra("cancellable", false)) {
                updateAddress(true)
            } else {
                updateAddress(false)
            }
        }
    }

    /**
     * Everything here is shared by every CartCheckout instance and keeps its value when the
     * fragment is recreated, so offer, cart and user state from an earlier visit is still present
     * until the code below overwrites it.
     */
    companion object {
        /**
         * True while free "Offer" lines or an amount offer are in effect. ApplyOffers strips the
         * old "Offer" lines from feed only when it finds this true, and selectPaymentMethod sends
         * cartOffer and offerPercentage only when it is true, otherwise "0".
         */
        internal var offerApplied = false
        /**
         * Last successful offer check response. createOrder treats a non-null value as permission
         * to go straight to selectPaymentMethod, and applyRewards, ApplyOffers and
         * selectPaymentMethod read it with !!.
         */
        private var offerCheckOrder: OfferCheckOrder? = null
        /**
         * Offer returned by the free-item sheet through addFreeItems. When ApplyOffers builds free
         * lines it prefers this over offerCheckOrder, so the products the user picked decide the
         * free lines.
         */
        internal var priceOffer: OfferCheckOrder? = null
        /**
         * Read only by isValidOrder: the free-product quantity check runs when
         * multiplePriceOfferApplied is true and this is false.
         */
        private var multiplPriceOfferApplicable = false
        /**
         * When true, showCalculatedAmountsAndMoveNext validates the order and calls createOrder
         * after recalculating, then clears the flag; addFreeItems sets it from the sheet's
         * "navigate" value.
         */
        private var moveToNext = false
        /**
         * Offer whose products were turned into free cart lines. isValidOrder compares the sum of
         * its product quantities with offerQuantity, and openFreeItemDialog serialises it for the
         * sheet.
         */
        internal var appliedPriceOffer: OfferCheckOrder? = null
        /**
         * Holds either a percentage or a flat amount, depending on the flat offer mode chosen in
         * ApplyOffers; it only drives the discount title and the "offer_percentage" sent to
         * payment, while cartOffer carries the amount actually subtracted.
         */
        private var offerPercentage = 0f
        private var offerAmount = 0f
        private var flatOfferMode = false
        /**
         * Cart subtotal from the local cart summary, set by fetchCartSummary. It is the base for
         * percentage service charges and vouchers and is compared with minimum orders, reward
         * minimums and offer amounts.
         */
        private var cartSubtotal = 0f
        /**
         * Offer amount subtracted from the total; ApplyOffers resets it to 0 before deciding which
         * offer applies, and the voucher path of cartCalculations zeroes it too.
         */
        private var cartOffer = 0f
        // 0 means none chosen (closed), 1 delivery, 2 pickup.
        private var orderType: Int = 0
        /**
         * Read from preferences in setupUI; most methods below dereference it with !!, so they run
         * only on the logged-in path.
         */
        internal var loggedInUser: UserDetails? = null
        /**
         * Upload form of the cart, rebuilt from the database rows in updateCartAdapterAndAmount
         * and sent as JSON through updateCartOnline.
         */
        internal var cartItemArrayList = ArrayList<UploadCartItems>()
        /**
         * String-typed copy of cartItems built by setUpCartArray and serialised as the "carts"
         * field of the offer check request.
         */
        private val CartArraylist: ArrayList<Cart> = ArrayList()
        /**
         * Holds both CartItem and Menu rows. The click handlers tell them apart with type checks.
         * Mixed list; only CartItem entries become carts sent to payment, and other entries are
         * skipped.
         */
        internal val feed = ArrayList<Any>()
        /**
         * Free lines produced by ApplyOffers; updateUI appends them to feed so they show among the
         * cart rows with a zero price.
         */
        internal val freeItems = ArrayList<CartItem>()
        /**
         * -1 means the restaurant id has not been read from the cart table yet. The loading
         * runnable treats both -1 and 0 as unknown and keeps the loading view visible.
         * Restaurant id copied onto every free item built from a selected price offer.
         */
        internal var res_id = -1;

    }

    /**
     * Scoped to this fragment; getViewModel hands the same instance to the base class after
     * registering the navigator.
     */
    private val cartViewModel: CartViewModel by viewModels()
    /**
     * Slot text for the current order type, reset to "" in setupUI and filled by getFirstSlot or
     * the "time_slots" result; isValidOrder refuses to place an order while it is empty.
     */
    var selectedTimeSlot: String? = null;
    var pickupTimeSlot: String? = null;
    var deliveryTimeSlot: String? = null
    /**
     * Cleared by the wallet check in showCalculatedAmountsAndMoveNext when the wallet balance is
     * below the total and the method type is credit or wallet.
     */
    private var paymentMethod: PaymentMethod? = null

    private var defaultAddress: Address? = null
    internal var cartBasketItemsAdapter: CartBasketItemsAdapter? = null

    /**
     * These amounts are combined in showCalculatedAmountsAndMoveNext and getCartTotal: delivery
     * orders add tip and delivery fee, pickup orders leave both out, and every order adds service
     * fee and charity and subtracts discount and reward discount.
     */
    private var cartDeliveryFee: Float = 0f
    private var cartSurcharges: Float = 0f
    private var cartTip: Float = 0f
    private var cartCharity: Float = 0f
    private var cartServiceFee: Float = 0f
    private var cartDiscount: Float = 0f
    private var cartRewardDiscount: Float = 0f
    private var cartRedeem: Float = 0f
    private var cartTotal: Float = 0f
    /**
     * Latest summary row from the cart table; only its total is used, as cartSubtotal.
     */
    private var cartSummary: CartSummary? = null

    /**
     * Set true only by createOrder when no offer check result is held; the lvOfferCheck observer
     * then calls createOrder again. Every other offer check trigger resets it to false first.
     */
    var sendToPayment: Boolean? = false
    /**
     * Captured once, when the fragment object is created; manageViewsAndAdapters copies today's
     * day, month and year from it.
     */
    var calendar = Calendar.getInstance()
    /**
     * today_month is zero-based as Calendar.MONTH returns it, so every place that turns it into
     * delivery_month adds 1.
     */
    private var today_day = 0;
    private var today_month = 0;
    private var today_year = 0
    // All three delivery fields stay 0 until a slot or today's date sets them.
    private var delivery_date = 0
    private var delivery_month = 0
    private var delivery_year = 0

    /**
     * Delivery and pickup slot lists from lvGetTimeSlots; the order type and slot handlers read it
     * with !!, so they depend on the time slot request having succeeded.
     */
    private var timeSlotsModel: TimeSlotResponce? = null
    private var restaurant: BusinessRestaurant? = null
    /**
     * Kept per order type so that switching between delivery and pickup puts back the slot name
     * chosen earlier for that type instead of the first free slot.
     */
    private var selectedPickupTimeSlot: TimeSlot? = null
    private var selectedDeliveryTimeSlot: TimeSlot? = null
    /**
     * "asap" or the time part of the slot label, set by getSelectedDateAndTime;
     * selectPaymentMethod turns it into "assoonas" and "delivery_time".
     */
    private var selectedTime: String? = null
    /**
     * paidFull and split describe a split wallet payment; ivCloseSplitClick resets them, and
     * selectPaymentMethod sends them as "paid_full" and "split_payment".
     */
    private var paidFull = true
    /**
     * Every instruction returned by the server for the restaurant; setupDeliveryInstructions
     * filters it into defaultInstructions, which the adapter shows.
     */
    private var checkout_list = ArrayList<DefaultInstructions>()
    /**
     * Flattened menu of the restaurant. While it is empty, cartCalculations skips all offer
     * handling, and showSuggestions picks suggested items from it.
     */
    private val restaurant_menu = ArrayList<Menu>()
    private var defaultInstructions = ArrayList<DefaultInstructions>()
    /**
     * Instructions the user ticked, rebuilt from the adapter's list on every click and joined into
     * "order_description" by selectPaymentMethod.
     */
    private val selectedDeliveryInstructions = ArrayList<DefaultInstructions>()
    /**
     * Replaced with the DAO result on each refresh in updateCartAdapterAndAmount.
     */
    private var cartItems: ArrayList<CartItem> = ArrayList()
    private val suggestedMenuItems = ArrayList<Menu>()
    /**
     * Address used for the delivery fee and the order destination. While it is null, the delivery
     * fee is 0 and isValidOrder opens the address dialog for delivery orders.
     */
    private var deliverableAddress: Address? = null
    private var defaultPostcode: Postcode? = null
    /**
     * True while showSuggestions is stripping suggestion rows from feed;
     * updateCartAdapterAndAmount does not start another suggestion pass while it is set.
     */
    internal var isSuggestionInProgress = false
    /**
     * Set while the rewards request is loading; isValidOrder refuses the order until the request
     * succeeds or fails.
     */
    private var isRewardsLoading = false
    /**
     * Reset to false by validateVoucher; while true, cartCalculations charges no delivery fee.
     */
    private var freeDelivery = false
    /**
     * Created in getDialogResults and registered for "free_item_data" broadcasts in onResume when
     * non-null.
     */
    private var freeItembroadcastReceiver: BroadcastReceiver? = null

    /**
     * Voucher amount computed by validateVoucher: either the voucher's fixed value or a percentage
     * of the subtotal.
     */
    private var voucherDiscount: Float = 0f
    private var split: Boolean = false
    /**
     * Last confirmed custom tip; the rbCustom radio button reuses it and shows it as its label.
     */
    private var customTipAmount: Float = 0f
    /**
     * While true, cartCalculations skips ApplyOffers and removes offer lines, so a voucher and the
     * offers from the offer check do not apply together.
     */
    private var voucherApplied: Boolean = false

    private var multiplePriceOfferApplied: Boolean = false

    private var appliedVoucher: RestaurantVoucher? = null
    private var appliedRewards: Rewards? = null
    private var flatOfferMode = false

    private var flatOfferModeField = false

    /**
     * Registers this fragment as the view model's navigator before returning it, so navigator
     * callbacks such as placeOrderClick and selectAddress arrive here.
     */
    override fun getViewModel(): CartViewModel
        {
            cartViewModel.setNavigator(this)
            return cartViewModel
        }

    private var firstTime = true

    /**
     * Created once by loadGoogleMap and added as a child fragment; later calls leave the existing
     * map in place.
     */
    var mapFragment: SupportMapFragment? = null
    /**
     * One marker is reused: updateAddress adds it the first time and only moves it afterwards.
     */
    private var markerOptions: MarkerOptions? = null
    private var marker: Marker? = null
    private var userMap: GoogleMap? = null
    private var defaultInstructionsAdapter: DefaultInstructionsAdapter? = null
    /**
     * Shared with SurchargesAdapter, so the restaurant detail observer refreshes the rows by
     * clearing and refilling this same list and notifying the adapter.
     */
    private var surchargesItems: ArrayList<Surcharges> = ArrayList()
    private var surchangesAdapter: SurchargesAdapter? = null

    override fun getLayoutId(): Int
        = R.layout.fragment_cart_checkout
    override fun getBindingVariable(): Int
        = 8

    /**
     * Order matters here: the user, address and postcode must be read before
     * loadCheckoutOrShowEmptyCart, which runs 10 ms later and needs the user and res_id. The order
     * type is reset to 0 before the adapters are built, and validateRestaurantOpeningAndClosing
     * chooses it later from the time slots.
     */
    override fun setupUI() {


        viewDataBinding!!.tvChangeLocation.setEnabled(true)
        loggedInUser = myPreferences.getLoggedInUserDetails()
        if (myPreferences.getCurrentAddress() != null)
            defaultAddress = myPreferences.getCurrentAddress()
        if (myPreferences.getCurrentPostcode() != null)
            defaultPostcode = myPreferences.getCurrentPostcode()!!

        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // Without a user the login screen is opened, but the rest of setup still runs;
        // loadCheckoutOrShowEmptyCart then does nothing because loggedInUser is null.
        if (loggedInUser == null) {
            try {
                findNavController().navigate(CartCheckoutDirections.actionCartToLogin())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        // Room queries are run on a plain thread here. loadCheckoutOrShowEmptyCart reads res_id 10
        // ms later, and a value of -1 or 0 at that point leads to the empty cart view.
        Thread {
            res_id = Application.appDatabase!!.cartDao()!!.getRestaurantId()
        }.start()

        loadCheckoutOrShowEmptyCart()
        setListeneres()

        // Slots start empty so isValidOrder refuses an order until getFirstSlot or the slot picker
        // fills them.
        selectedTimeSlot = ""
        pickupTimeSlot = ""
        deliveryTimeSlot = ""
        orderType = 0
        manageViewsAndAdapters()

        // Result listeners are registered before any dialog can be opened from this screen; they
        // are tied to the view lifecycle, so they are dropped when the view is destroyed.
        getDialogResults()
        setListeners()
        updateUserName()
        viewDataBinding!!.tvUserName.setText("Hi, " + (loggedInUser?.first_name ?: "User"))

        viewDataBinding!!.llPaymentMethod.setEnabled(true)

    }

    /**
     * The click target is chosen when tapped, not at setup, so a user who logs in later is sent to
     * the profile instead of the login screen.
     */
    private fun updateUserName() {
        if (loggedInUser != null)
            viewDataBinding!!.tvUserName.text = "Hi, " + loggedInUser?.first_name
        else viewDataBinding!!.tvUserName.text = "Hi, User"
        viewDataBinding!!.tvUserName.setOnClickListener {
            try {
                if (myPreferences.getLoggedInUserDetails() != null) {
                    findNavController().navigate(
                        CartCheckoutDirections.actionCartToProfile()
                    )
                } else findNavController().navigate(
                    CartCheckoutDirections.actionCartToLogin()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        viewDataBinding!!.ivCartBackArrow.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }


    /**
     * Each tip choice sets cartTip and recalculates. With rb2 on a delivery order, for example,
     * the tip becomes 2 and the total rises by 2. Charity adds the site settings amount while
     * checked.
     */
    private fun setListeners() {
        viewDataBinding!!.rgTip.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.rbNo -> {
                    cartTip = 0F
                }
                R.id.rb1 -> {
                    cartTip = 1F
                }
                R.id.rb2 -> {
                    cartTip = 2F
                }
                // Reuses the last confirmed custom amount, so reselecting the custom option
                // restores that tip without opening the dialog.
                R.id.rbCustom -> {
                    cartTip = customTipAmount
                }
                // Opens the dialog only; cartTip keeps its old value until Confirm, and
                // cartCalculations below still runs with that value.
                R.id.rbEdit -> showEditTip()
            }
            cartCalculations()
        }
        // The charity amount comes from site settings, which are dereferenced with !!; unchecking
        // sets the charity back to 0.
        viewDataBinding!!.cbCharity.setOnCheckedChangeListener { compoundButton, isChecked ->
            cartCharity = if (isChecked)
                myPreferences.getSiteSettings()!!.charity_amount
            else 0.0F
            cartCalculations()
        }
    }

    /**
     * Custom tip dialog. Because it cannot be dismissed from outside, either Confirm or Cancel has
     * to leave a valid radio button checked in place of rbEdit.
     */
    private fun showEditTip() {
        var dialog = AlertDialog.Builder(requireActivity()).create()
        val inflater = (requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialogView = inflater.inflate(R.layout.dialog_edit_fund, null)
        val tvHeading: TextView = dialogView.findViewById(R.id.tvHeading)
        val tvInfo: TextView = dialogView.findViewById(R.id.tvInfo)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        val etFundAmount = dialogView.findViewById<EditText>(R.id.etFundAmount)
        tvHeading.text = "Leave a tip"
        tvInfo.visibility = View.VISIBLE
        etFundAmount.hint = "Enter tip amount"
        etFundAmount.addTextChangedListener(MoneyTextWatcher(etFundAmount))
        if (customTipAmount > 0) {
            etFundAmount.setText(Application.format(customTipAmount))
            etFundAmount.setSelection(etFundAmount.getText().toString().length)
        }
        tvConfirm.setOnClickListener {
            // Commas are removed before parsing, so an amount shown as 1,250.50 is read as 1250.5.
            val amount = etFundAmount.getText().toString().replace(",", "")
            // The length test comes first, so an empty field is rejected without reaching toFloat;
            // zero and negative amounts are rejected too.
            if (etFundAmount.getText().toString().length <= 0 || amount.toFloat() <= 0) {
                showToast("Please enter valid amount", requireActivity())
            } else {
                CommonFunctions.hideKeyboard(requireActivity(), etFundAmount)
                customTipAmount = amount.toFloat()
                cartTip = customTipAmount
                viewDataBinding!!.rbCustom.text = Application.currencySymbol + Application.format(customTipAmount)
                // Checking rbCustom fires the radio group listener, which sets cartTip to
                // customTipAmount again and recalculates the totals.
                viewDataBinding!!.rbCustom.isChecked = true
                viewDataBinding!!.rbCustom.visibility = View.VISIBLE
                dialog.dismiss()
            }
        }
        // rbEdit is checked at this point, so Cancel checks the button that matches the current
        // tip. The tests run in order, so a custom tip of exactly 1 or 2 selects rb1 or rb2 rather
        // than rbCustom.
        tvCancel.setOnClickListener {
            when {
                cartTip == 0F -> viewDataBinding!!.rbNo.isChecked = true
                cartTip == 1F -> viewDataBinding!!.rb1.isChecked = true
                cartTip == 2F -> viewDataBinding!!.rb2.isChecked = true
                customTipAmount > 0F -> viewDataBinding!!.rbCustom.isChecked = true
            }
            dialog.dismiss()
        }
        dialog.setView(dialogView)
        // Not cancelable, so the dialog closes only through Cancel or a valid Confirm.
        dialog.setCancelable(false)
        dialog.show()
    }

    var handler: Handler = Handler()

    // Shows the checkout content once a user is logged in and the cart's restaurant is known
    var runnable: Runnable = Runnable {
        if (loggedInUser != null) {
            if (res_id != 0 && res_id != -1) {
                viewDataBinding!!.llLoading.visibility = View.GONE
                viewDataBinding!!.llData.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Results from dialogs and sheets arrive through the activity's fragment manager, keyed by the
     * strings below; the listeners are bound to viewLifecycleOwner, so they stop when this view is
     * destroyed.
     */
    private fun getDialogResults() {
        requireActivity().supportFragmentManager
            .setFragmentResultListener("res_close", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val goBack = bundle.getBoolean("shouldGoBack")
                // The closed-restaurant screen returns shouldGoBack; when it is true the checkout
                // is left as well.
                if (goBack) requireActivity().onBackPressed()
            }
        // A chosen slot is stored for the current order type only: orderType 1 fills the delivery
        // fields, orderType 2 the pickup fields. With orderType 0 only the label changes.
        requireActivity().supportFragmentManager
            .setFragmentResultListener("time_slots", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val timeSlot = Gson().fromJson(bundle.getString("data")
                    .toString(), TimeSlot::class.java)
                viewDataBinding!!.tvDeliveryDate.text = timeSlot.name
                if (orderType == 1) {
                    selectedDeliveryTimeSlot = timeSlot
                    deliveryTimeSlot = timeSlot.time
                    selectedTimeSlot = deliveryTimeSlot
                }
                if (orderType == 2) {
                    selectedPickupTimeSlot = timeSlot
                    pickupTimeSlot = timeSlot.time
                    selectedTimeSlot = pickupTimeSlot
                }
                val calendar = Calendar.getInstance()
                //0 for current date
                //1 for next date
                calendar.add(Calendar.DATE, timeSlot.plusDay)
                // The date is today plus plusDay, so plusDay 1 on the last day of a month rolls
                // over into the next month; the month gets +1 because Calendar.MONTH is
                // zero-based.
                delivery_date = calendar[Calendar.DAY_OF_MONTH]
                delivery_month = calendar[Calendar.MONTH] + 1
                delivery_year = calendar[Calendar.YEAR]
                // The offer check runs with the new date, and getSelectedDateAndTime then derives
                // the date again from the label text and starts one more offer check.
                sendToPayment = false
                getOfferCheck()
                cartCalculations()
                getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
            }
        // Another screen changed the cart, so the rows and amounts are reloaded from the database.
        requireActivity().supportFragmentManager
            .setFragmentResultListener("menu_item_add", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                requireActivity().runOnUiThread { updateCartAdapterAndAmount() }
            }
        // The free-item sheet returns the offer with the chosen products; "navigate" asks for the
        // order to continue once the amounts are recalculated.
        requireActivity().supportFragmentManager
            .setFragmentResultListener("multiple_price_offer", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val orderCheckOrder = Gson().fromJson(bundle.getString("multiplePriceOffer"),
                    OfferCheckOrder::class.java)
                val shouldNavigate = bundle.getBoolean("navigate")
                addFreeItems(orderCheckOrder, shouldNavigate)
            }
        // The voucher list fills the promo field first, because applyPromocode reads the code from
        // that field; "callApi" decides whether the code is checked with the server right away.
        requireActivity().supportFragmentManager.setFragmentResultListener("restaurant_voucher",
            viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
            val restaurantVoucher = Gson().fromJson(bundle.getString("restaurantVoucher"),
                RestaurantVoucher::class.java)
            viewDataBinding!!.etPromocode.setText(restaurantVoucher.voucher_code)
            val shouldApplyVoucher = bundle.getBoolean("callApi")
            if (shouldApplyVoucher) applyPromocode()
        }
        // Same handling as the "multiple_price_offer" result, but received as a local broadcast
        // while the fragment is resumed; "from_freeitem" is only logged.
        freeItembroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val orderCheckOrder = Gson().fromJson(intent.getStringExtra("multiplePriceOffer"),
                    OfferCheckOrder::class.java)
                Log.e("freeItemB:",
                    intent.getBooleanExtra("from_freeitem", false).toString() + "")
                addFreeItems(orderCheckOrder, intent.getBooleanExtra("navigate", false))
            }
        }
    }

    /**
     * Rebuilds CartArraylist from cartItems with every value as a string. Add-ons and sub add-ons
     * are merged into subaddons_name: "Cheese" and "Large" become "Cheese,Large", add-ons alone
     * stay "Cheese", and with neither the sub add-on value is copied as it is.
     */
    private fun setUpCartArray() {
        CartArraylist.clear()
        for (cartItem in cartItems) {
            val cart = Cart()
            if (!Validators.isNullOrEmpty(cartItem.subaddons_name)) {
                val buffer = StringBuilder()
                if (!Validators.isNullOrEmpty(cartItem.addons_name)) {
                    buffer.append(cartItem.addons_name)
                    buffer.append(",")
                }
                buffer.append(cartItem.subaddons_name)
                cart.subaddons_name = buffer.toString()
            } else if (!Validators.isNullOrEmpty(cartItem.addons_name)) cart.subaddons_name =
                cartItem.addons_name else cart.subaddons_name = cartItem.subaddons_name
            cart.menu_price = cartItem.menu_price.toString()
            cart.menu_id = cartItem.menu_id.toString()
            cart.menu_name = cartItem.menu_name
            cart.quantity = cartItem.quantity.toString()
            cart.restaurant_id = cartItem.restaurant_id.toString()
            cart.total_price = cartItem.total_price.toString()
            CartArraylist.add(cart)
        }
    }

    /**
     * Builds the offer check form from the cart, the customer, the restaurant coordinates, the
     * order type, the delivery date and the subtotal and total; the remaining order fields go out
     * as fixed values. A null user or restaurant field hit by !! throws, which is printed, and
     * null is returned to getOfferCheck.
     */
    private fun generateOfferCheckParams(): HashMap<String, String>? {
        try {
            val gson = Gson()
            setUpCartArray()
            val orderCheckParams = HashMap<String, String>()
            orderCheckParams["customer_id"] = loggedInUser!!.id.toString()
            orderCheckParams["restaurant_id"] = res_id.toString()
            orderCheckParams["customer_email"] = loggedInUser!!.username!!
            orderCheckParams["customer_phone"] = loggedInUser!!.phone_number!!
            orderCheckParams["customer_name"] =
                "${loggedInUser!!.first_name} ${loggedInUser!!.last_name}"
            orderCheckParams["source_latitude"] = restaurant!!.sourcelatitude!!
            orderCheckParams["source_longitude"] = restaurant!!.sourcelongitude!!
            // first_user falls back to "Yes" when the user's value is empty.
            orderCheckParams["first_user"] =
                if (loggedInUser?.first_user.toNonNullString() != "") loggedInUser!!.first_user.toNonNullString() else "Yes"
            orderCheckParams["destination_latitude"] = ""
            orderCheckParams["destination_longitude"] = ""
            orderCheckParams["flat_no"] = ""
            orderCheckParams["address"] = ""
            // With orderType 0 no "order_type" entry is added at all.
            when (orderType) {
                1 -> orderCheckParams["order_type"] = "delivery"
                2 -> orderCheckParams["order_type"] = "pickup"
            }
            orderCheckParams["delivery_charge"] = ""
            orderCheckParams["driver_tip"] = ""
            orderCheckParams["delivery_instruction"] = ""
            orderCheckParams["assoonas"] = ""
            // Uses the current device time, not the chosen slot time.
            orderCheckParams["delivery_time"] =
                CommonFunctions.formatMili(System.currentTimeMillis(), "hh:mm a")!!
            orderCheckParams["order_description"] = ""
            // Year first, with month and day padded to two digits: month 3 and day 7 give "03" and
            // "07" after the year.
            orderCheckParams["delivery_date"] =
                String.format("%02d-%02d-%d", delivery_year, delivery_month, delivery_date)
            orderCheckParams["offer_amount"] = "0"
            orderCheckParams["offer_percentage"] = "0"
            orderCheckParams["day_offer"] = ""
            orderCheckParams["tax_percentage"] = "0"
            orderCheckParams["tax_amount"] = "0"
            orderCheckParams["service_charge"] = ""
            orderCheckParams["voucher_code"] = ""
            orderCheckParams["voucher_amount"] = "0.0"
            orderCheckParams["voucher_percentage"] = "0.0"
            orderCheckParams["order_sub_total"] = Application.format(cartSubtotal)
            orderCheckParams["payment_status"] = "NP"
            orderCheckParams["payment_method"] = ""
            orderCheckParams["card_id"] = ""
            orderCheckParams["payment_wallet"] = "No"
            orderCheckParams["paid_full"] = "No"
            orderCheckParams["split_payment"] = "No"
            orderCheckParams["wallet_amount"] = ""
            orderCheckParams["transaction_id"] = ""
            orderCheckParams["paymentID"] = ""
            orderCheckParams["paymentToken"] = ""
            orderCheckParams["order_point"] = ""
            orderCheckParams["reward_used"] = "Y"
            orderCheckParams["spent_point"] = ""
            orderCheckParams["reward_offer"] = ""
            orderCheckParams["reward_offer_percentage"] = ""
            orderCheckParams["failed_reason"] = ""
            orderCheckParams["status"] = "Pending"
            orderCheckParams["type"] = "Android"
            orderCheckParams["preparation"] = ""
            orderCheckParams["dont_bell"] = "0"
            orderCheckParams["dont_cutlery"] = "0"
            orderCheckParams["is_favourite"] = "0"
            orderCheckParams["order_grand_total"] = Application.format(cartTotal)
            orderCheckParams["charity_message"] = ""
            orderCheckParams["charity_amount"] = "0"
            // Carries the string cart built by setUpCartArray at the top of this method.
            orderCheckParams["carts"] = gson.toJson(CartArraylist)
            return orderCheckParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Any exception while building or sending the request is dropped; the response arrives in the
     * lvOfferCheck observer.
     */
    private fun getOfferCheck() {
        try {
            cartViewModel.executeOfferCheck(generateOfferCheckParams())
        } catch (e: Exception) {
        }
    }


    /**
     * Sets the tip labels, the charity row, the animation colours, the three adapters and today's
     * date. All of it is in one try block, so an exception, for instance missing site settings at
     * a !!, silently skips every later step, adapters included.
     */
    @SuppressLint("SetTextI18n")
    private fun manageViewsAndAdapters() {
        try {

            viewDataBinding!!.rb1.text = Application.currencySymbol + "1.00"
            viewDataBinding!!.rb2.text = Application.currencySymbol + "2.00"

            // The charity row is shown only when the configured amount is above 0.
            if (myPreferences.getSiteSettings()!!.charity_amount>0) {
                viewDataBinding!!.tvCharityAmount.text = getCurrencySymbol(myPreferences) + Application.format(myPreferences.getSiteSettings()!!.charity_amount)
                viewDataBinding!!.cbCharity.text = myPreferences.getSiteSettings()!!.charity_message
                viewDataBinding!!.cbCharity.text = myPreferences.getSiteSettings()!!.charity_message
                viewDataBinding!!.llCharity.visibility = View.VISIBLE
            } else {
                viewDataBinding!!.llCharity.visibility = View.GONE
            }

            // KeyPath("**") matches every layer of the animation, so the whole loader is drawn in
            // the restaurant colour using SRC_ATOP.
            viewDataBinding!!.loadingAnim.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) {
                return@addValueCallback PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.restaurant_primary
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
            viewDataBinding!!.animationRedeemLoading.addValueCallback(
                KeyPath("**"),
                LottieProperty.COLOR_FILTER
            ) {
                return@addValueCallback PorterDuffColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.restaurant_primary
                    ), PorterDuff.Mode.SRC_ATOP
                )
            }
            viewDataBinding!!.llPaymentMethod.visibility = View.GONE
//            delivery instructions adapter work
            viewDataBinding!!.rvDeliveryInstructions.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // The adapter passes its whole instruction list on each click, and the selected list
            // is rebuilt from the isSelected flags, so it always mirrors what is ticked.
            defaultInstructionsAdapter =
                DefaultInstructionsAdapter(defaultInstructions, object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any?) {
                        selectedDeliveryInstructions.clear()
                        for (item in data as ArrayList<DefaultInstructions>) {
                            if (item.isSelected)
                                selectedDeliveryInstructions.add(item)
                            else
                                selectedDeliveryInstructions.remove(item)
                        }
                    }

                })
            viewDataBinding!!.rvDeliveryInstructions.adapter = defaultInstructionsAdapter

//            cart items adapter work
            viewDataBinding!!.rvCartItems.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // The first listener handles add taps. A CartItem row is increased by one; a Menu row
            // is a suggestion, which goes to the menu screen when it has multiple prices or
            // add-ons and is otherwise added straight to the cart.
            cartBasketItemsAdapter =
                CartBasketItemsAdapter(
                    feed, object : RecyclerViewItemClickListener {
                        override fun onItemClick(position: Int, data: Any?) {
                            try {
                                if (data is CartItem) {
                                    incrementQuantity(position, data)
                                } else if(data is Menu){
                                    if (data.price_option.equals("multiple", true)
                                        || data.menu_addon.equals("yes", true)) {
                                        try {
                                            val action =
                                                CartCheckoutDirections.actionCartToMenu(Gson().toJson(data), false)
                                            findNavController().navigate(action)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        addItemToCart(data)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                    },
                    object : RecyclerViewItemClickListener {
                        // The second listener handles minus taps; rows that are not CartItem, such
                        // as suggestions, are ignored.
                        override fun onItemClick(position: Int, data: Any?) {
                            val cartItem = data as? CartItem ?: return
                            decrementQuantity(position, cartItem)
                        }
                    })
            // Without an item animator, the many full refreshes below redraw the rows with no
            // change animation.
            viewDataBinding!!.rvCartItems.itemAnimator = null
            viewDataBinding!!.rvCartItems.stopScroll()
            viewDataBinding!!.rvCartItems.adapter = cartBasketItemsAdapter

            surchangesAdapter = SurchargesAdapter(requireActivity(), 0, surchargesItems)
            viewDataBinding!!.rvSurchages.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            viewDataBinding!!.rvSurchages.adapter = surchangesAdapter


            // The delivery date starts as today, with the month converted to 1-based, until a slot
            // sets another day.
            today_day = calendar.get(Calendar.DAY_OF_MONTH);
            today_month = calendar.get(Calendar.MONTH);
            today_year = calendar.get(Calendar.YEAR);
            delivery_year = today_year
            delivery_month = today_month + 1
            delivery_date = today_day
        }catch (e:Exception){

        }

    }

    /**
     * Adds the free items of the given offer to the cart.
     *
     * @param data offer whose free items are added
     * @param shouldNavigate whether to move on to checkout after adding
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun addFreeItems(data: OfferCheckOrder, shouldNavigate: Boolean) {
        // The free-item sheet sends the offer back with the chosen products in offerProducts, and
        // ApplyOffers builds the free "Offer" lines from priceOffer's products: the offer is kept
        // as priceOffer and the cart recalculated, going on to the order when asked.
        data.products = data.offerProducts
        priceOffer = data
        moveToNext = shouldNavigate
        cartCalculations()
    }

    /**
     * Runs on a background thread and first re-reads the row by cartItemId. A missing row is
     * dropped from feed at the tapped position; an existing row gains one up to 25, is saved,
     * uploaded and reloaded. At the cap the toast is shown, yet the row is still uploaded and
     * reloaded.
     */
    private fun incrementQuantity(position: Int,cartItem: CartItem) {
        try {

            Thread {
                var flag = true
                val carItem = Application.appDatabase!!.cartDao()!!.getCartItem(cartItem.cartItemId)
                if (carItem == null) {
                    requireActivity().runOnUiThread {
                        showToast("Item already removed",requireActivity())
                    }
                } else {

                    if (cartItem.quantity < 25) {
                        cartItem.quantity = cartItem.quantity + 1
                        // The total is quantity times unit price plus add-on price: going from 2
                        // to 3 at 4.50 plus 0.50 gives 15.0.
                        cartItem.total= cartItem.quantity * (cartItem.menu_price + cartItem.addon_price)
                        Application.appDatabase!!.cartDao()!!.update(cartItem)
                    } else {
                        if (activity != null){
                            requireActivity().runOnUiThread {
                                showToast("You can't add more then 25 item!", requireActivity())
                            }

                        }
                    }
                    // Cleared for every row that still exists, capped or not, so only a missing
                    // row takes the removal path.
                    flag = false
                }
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        if (flag) {
                            // position is the adapter position passed to the click, so it has to
                            // match the feed index at the moment of the tap.
                            feed.removeAt(position)
                            cartBasketItemsAdapter!!.notifyItemRemoved(position)
                            if (feed.size == 0) {
                                showToast("Cart is empty",requireActivity())

                                showEmptyCartUi()
                            }
                        } else {
                            // Sends just this one item as JSON; updateCartAdapterAndAmount, called
                            // below, uploads the full cart list again afterwards.
                            val customerId = loggedInUser!!.id.toString()
                            val cartJson = Gson().toJson(cartItem)
                            updateCartOnline(customerId,cartJson)

                            viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                            cartBasketItemsAdapter!!.notifyDataSetChanged()

                            // The coroutine switches straight back to the main thread, so the
                            // reload starts after the current UI block has finished.
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    updateCartAdapterAndAmount()
                                }
                            }
                        }
                    }
                }
                // Runs whichever path was taken. Setting the pool size for view type 0 to 0 and
                // clearing the pool makes the list bind fresh row views instead of reusing
                // recycled ones.
                requireActivity().runOnUiThread(Runnable {
                    viewDataBinding!!.rvCartItems.refreshDrawableState()
                    viewDataBinding!!.rvCartItems.stopScroll()
                    viewDataBinding!!.rvCartItems.recycledViewPool.setMaxRecycledViews(0,0)
                    viewDataBinding!!.rvCartItems.adapter!!.notifyDataSetChanged()
                    viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                })
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Mirror of incrementQuantity on a background thread: a quantity above 1 goes down by one and
     * is saved, a quantity of 1 deletes the row. A deleted or already missing row takes the full
     * reload; a changed row is redrawn and then reloaded too.
     */
    private fun decrementQuantity(position: Int, cartObject: Any?) {
        try {
            val cartObj = cartObject as CartItem
            Thread {
                var shouldDeleteItem = true
                val carItem = Application.appDatabase!!.cartDao()!!.getCartItem(cartObj.cartItemId)
                if (carItem == null) {
                    requireActivity().runOnUiThread {
                        showToast("Item already removed",requireActivity())
                    }
                } else {
                    if (cartObj.quantity > 1) {
                        cartObj.quantity = cartObj.quantity - 1
                        // The total is recomputed the same way: 3 down to 2 at 4.50 plus 0.50
                        // gives 10.0.
                        cartObj.total = cartObj.quantity * (cartObj.menu_price + cartObj.addon_price)
                        Application.appDatabase!!.cartDao()!!.update(cartObj)
                        shouldDeleteItem = false
                    } else {
                        Application.appDatabase!!.cartDao()!!.delete(cartObj)

                        requireActivity().runOnUiThread {
                            showToast("Item removed",requireActivity())
                        }
                    }
                }
                if (activity != null){
                    requireActivity().runOnUiThread {
                        if (shouldDeleteItem) {
                            updateCartAdapterAndAmount()
                        } else {
                            requireActivity().runOnUiThread(Runnable {
                                viewDataBinding!!.rvCartItems.stopScroll()
                                viewDataBinding!!.rvCartItems.recycledViewPool.setMaxRecycledViews(0,0)

                                viewDataBinding!!.rvCartItems.adapter!!.notifyDataSetChanged()
                                viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                            })

                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    updateCartAdapterAndAmount()
                                }
                            }
                        }
                    }
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The menu result is handled by the lvGetRestaurantMenu observer, which fills restaurant_menu
     * and requests the time slots.
     */
    private fun fetchCategoryAndMenus() {
        cartViewModel.executeRestaurantMenu(
            "1",
            Application.RESTAURANT_ID.toNonNullString(),
            "1"
        )
    }

    /**
     * The outer containers forward a tap to the inner option while it is enabled; a disabled
     * option shows the closed screen with shouldGoBack false, so the user stays on checkout. Both
     * branches need restaurant to be loaded.
     */
    private fun setListeneres() {
        viewDataBinding!!.llTopCustomDelivery.setOnClickListener {
            if (viewDataBinding!!.llCustomDelivery.isEnabled) {
                viewDataBinding!!.llCustomDelivery.performClick()
            } else {
                showRestaurantIsClosed(restaurant!!.restaurant_name+" is not providing delivery at the moment",false)
            }
        }
        viewDataBinding!!.llTopCustomPickup.setOnClickListener {
            if (viewDataBinding!!.llCustomPickup.isEnabled) {
                viewDataBinding!!.llCustomPickup.performClick()
            } else {
                showRestaurantIsClosed(restaurant!!.restaurant_name+" is not providing collections at the moment",false)
            }
        }
    }
    /**
     * Only the first variant is used, both to look up an existing cart row by menu id and sub name
     * and to price a new one. A menu with no variants adds nothing, since both branches act only
     * when variants is non-empty.
     */
    private fun addItemToCart(menuItem: Menu){
        try {
            val cartItemThread=Thread{
                var subName: String? =null
                if(menuItem.variants!=null && menuItem.variants!!.size>0){
                    val variant:Variant=menuItem.variants!![0]
                    subName=variant.sub_name
                }
                val cartItem:CartItem?=Application.getAppDatabase()?.cartDao()?.getCartMenuItem(menuItem.id,subName)
                if(cartItem==null){
                    val newCartItem=CartItem()
                if(menuItem.variants!=null && menuItem.variants!!.size>0){
                val variant:Variant=menuItem.variants!![0]
                    newCartItem.quantity=1
                    // discount taken off the variant price by the product percentage
                    val percentage=(variant.orginal_price*menuItem.productPercentage)/100
                    // A new row is priced at the variant price minus productPercentage: 10.00 with
                    // 20 percent gives 2.0 off, so menu_price and total are 8.0.
                    newCartItem.menu_price=((variant.orginal_price-percentage).toFloat())
                newCartItem.menu_id=variant.menu_id
                newCartItem.id=(variant.id)
                newCartItem.menu_name=(menuItem.menu_name)
                // The size stays empty when the variant's sub name equals the menu name, so the
                // name is not shown twice.
                newCartItem.menu_size=(if(menuItem.menu_name.equals(variant.sub_name,true)) "" else variant.sub_name)
                newCartItem.res_id=(menuItem.restaurant_id)
                newCartItem.menu_type=(menuItem.menu_type)
                newCartItem.addon_name=("")
                newCartItem.addon_price=(0f)
                newCartItem.total=(newCartItem.quantity*(newCartItem.menu_price+newCartItem.addon_price));
                Application.getAppDatabase()?.cartDao()?.insertAll(newCartItem)
                if(activity!=null){
                    requireActivity().runOnUiThread(Runnable {
                        updateCartAdapterAndAmount()
                    })
                }

            }}
                else{
                    if(menuItem.variants!=null && menuItem.variants!!.size>0){
                        val variant:Variant=menuItem.variants!![0]
                        // An existing row goes up by one, is priced from orginal_price with no
                        // percentage taken off here, and only the summary is refreshed; the feed
                        // itself is not rebuilt on this path.
                        cartItem.quantity=cartItem.quantity+1
                        cartItem.menu_price=((variant.orginal_price).toFloat())
                        cartItem.total=(cartItem.quantity*(cartItem.menu_price+cartItem.addon_price));
                        Application.getAppDatabase()?.cartDao()?.update(cartItem)
                        if(activity!=null){
                            requireActivity().runOnUiThread(Runnable {
                                fetchCartSummary()
                            })
                        }

                    }
                }
            }
            cartItemThread.start()
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    /**
     * The closed screen shows the message and reports shouldGoBack through the "res_close" result,
     * which getDialogResults turns into a back press.
     */
    private fun showRestaurantIsClosed(message: String,shouldGoBack:Boolean) {

        try{
            val action=CartCheckoutDirections.actionCartToResclose(message, shouldGoBack)
            findNavController().navigate(action)
        }
        catch (ex:Exception){
            ex.printStackTrace()
        }
    }
    /**
     * Posted 10 ms later so the background read of res_id in setupUI can finish. A known
     * restaurant loads its details and the map; -1 or 0 shows the empty cart. Without a user
     * nothing happens.
     */
    private fun loadCheckoutOrShowEmptyCart() {
        Handler().postDelayed(Runnable {
            if (loggedInUser != null) {
                if (res_id != 0 && res_id != -1) {
                    fetchRestaurantDetails()
                    loadGoogleMap()
                } else {
                    showEmptyCartUi()
                }
            }
        }, 10)
    }

    private fun loadGoogleMap() {
        try {
            // The map fragment is created once and placed in R.id.map through the child fragment
            // manager; the callback marks the saved default address at zoom 15.
            if (mapFragment == null) {
                mapFragment = SupportMapFragment.newInstance()
                mapFragment!!.getMapAsync(OnMapReadyCallback { googleMap ->
                    if (activity != null) {
                        userMap = googleMap
                        // The stored latitude and longitude are strings and are parsed as doubles
                        // here.
                        if (defaultAddress != null) {
                            //set user location on map
                            val latLng = LatLng(
                                java.lang.Double.parseDouble(defaultAddress!!.latitude!!),
                                java.lang.Double.parseDouble(defaultAddress!!.longitude!!)
                            )
                            googleMap.addMarker(
                                MarkerOptions().position(latLng)
                                    .title(defaultAddress!!.flat_no + ", " + defaultAddress!!.address)
                            )
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    latLng,
                                    15f
                                )
                            )
                        }
                    }
                })
                childFragmentManager.beginTransaction().add(
                    R.id.map, mapFragment as Fragment
                ).commit()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * Called from background threads too, so every view change is posted to the UI thread; it also
     * updates the cart badge and shows the bottom navigation again.
     */
    private fun showEmptyCartUi() {
        if(activity!=null){
            requireActivity().runOnUiThread(Runnable {
                viewDataBinding!!.llData.setVisibility(View.GONE)
                viewDataBinding!!.llLoading.setVisibility(View.GONE)
                viewDataBinding!!.llNoData.setVisibility(View.VISIBLE)
                CommonFunctions.notifyCartCount(context)
                MainActivity.bottomNavigationView!!.visibility = View.VISIBLE

            })
        }
    }

    /**
     * Sends the saved postcode, or an empty string when there is none, so the server can judge
     * delivery for that area.
     */
    private fun fetchRestaurantDetails() {
        if (defaultPostcode != null) {
            cartViewModel.executeRestaurantDetail(  
                Application.RESTAURANT_ID.toNonNullString(), (if(Validators.isNullOrEmpty(defaultPostcode!!.post_code))"" else defaultPostcode!!.post_code)!!)
        } else {
            cartViewModel.executeRestaurantDetail(  
                Application.RESTAURANT_ID.toNonNullString(), "")
        }
    }

    /**
     * These observers form the loading chain: details then menu, menu then time slots, time slots
     * then order type, and offer check then rewards, voucher and amounts. Each uses this fragment
     * as lifecycle owner and EventObserver, so each result is handled once.
     */
    override fun setupObserver() {
        cartViewModel.lvGetRestaurantDetail.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    getViewDataBinding()!!.llLoading.visibility = View.VISIBLE
                    getViewDataBinding()!!.llData.visibility = View.GONE
                }
                // The restaurant is kept and saved, the menu is requested next, and the surcharges
                // are summed; 0.50 and 1.25 make cartSurcharges 1.75.
                Status.SUCCESS -> {
                    restaurant = it.data
                    myPreferences.saveCurrentRestaurant(it.data!!)

                    fetchCategoryAndMenus()

                    // Reset before summing so a repeated success does not add the surcharges
                    // twice. This sum enters getCartTotal but not cartTotal.
                    cartSurcharges = 0.0f
                    if (restaurant!!.surcharges.size > 0) {
                        surchargesItems.clear()
                        surchargesItems.addAll(restaurant!!.surcharges)
                        surchangesAdapter!!.notifyDataSetChanged()
                        for (surcharges in restaurant!!.surcharges) {
                            cartSurcharges += surcharges.surcharge_amount
                        }
                    }
                }
                Status.ERROR -> {
                    getViewDataBinding()!!.llLoading.visibility = View.GONE
                    getViewDataBinding()!!.llData.visibility = View.GONE
                    getViewDataBinding()!!.llNoData.visibility = View.VISIBLE
                }
            }
        })

        cartViewModel.lvGetRestaurantMenu.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        // Categories are flattened into one list; a category whose menu is null
                        // throws at the !!, which is printed and skips fetchTimeSlots.
                        restaurant_menu.clear()
                        for (category in it.data as ArrayList<MenuItemNew>) {
                            for (menu in category.menu!!) {
                                restaurant_menu.add(menu)
                            }
                        }
                        // Recalculated only when items exist, because cartCalculations handles
                        // offers only with a non-empty menu.
                        if (restaurant_menu.size > 0 && activity != null) {
                            requireActivity().runOnUiThread {
                                cartCalculations()
                            }
                        }
                        fetchTimeSlots()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                Status.ERROR -> {
                    android.util.Log.e("Menu Error:::", it.message.toString())
                    getViewDataBinding()!!.llLoading.visibility = View.GONE
                    getViewDataBinding()!!.llData.visibility = View.GONE
                    getViewDataBinding()!!.llNoData.visibility = View.VISIBLE
                }
            }


        })

        cartViewModel.lvGetTimeSlots.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    // Content is shown first; validateRestaurantOpeningAndClosing then picks the
                    // order type and the first slot from these slots.
                    getViewDataBinding()!!.llLoading.visibility = View.GONE
                    getViewDataBinding()!!.llData.visibility = View.VISIBLE
                    try {
                        timeSlotsModel = it.data!!
                        if (activity != null) {
                            validateRestaurantOpeningAndClosing()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> {
                    getViewDataBinding()!!.llLoading.visibility = View.GONE
                    getViewDataBinding()!!.llData.visibility = View.GONE
                    getViewDataBinding()!!.llNoData.visibility = View.VISIBLE
                }

            }
        })

        cartViewModel.lvGetCheckoutList.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        // The full list is kept and setupDeliveryInstructions filters it by the
                        // current order type.
                        checkout_list.clear()
                        checkout_list.addAll(it.data!!)
                        setupDeliveryInstructions()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // On failure the instruction chips are hidden rather than showing stale ones.
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            getViewDataBinding()!!.rvDeliveryInstructions.visibility =
                                View.GONE
                        }
                    }
                }
            }
        })

        cartViewModel.lvGetUpdateCartOnline.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    android.util.Log.e("Update cart Online:", Gson().toJson(it.data))
                }
            }
        })

        cartViewModel.lvOfferCheck.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    // Stored before anything else, because applyRewards, ApplyOffers and
                    // createOrder all read it.
                    offerCheckOrder = it.data!!


                    // Rewards apply only when both the customer and the restaurant have them enabled
                    if (myPreferences.rewardPoint != null
                        && myPreferences.rewardPoint!!.reward_option.equals(
                            "yes",
                            ignoreCase = true
                        ) &&
                        restaurant != null && restaurant!!.reward_option.equals(
                            "yes",
                            ignoreCase = true
                        )
                    ) {

                        // The listener is replaced each time, so toggling redeem only recalculates
                        // the totals; the redeem amount itself comes from applyRewards.
                        getViewDataBinding()!!.cbRedeem.setOnCheckedChangeListener { _, _ ->
                            cartCalculations()
                        }

                        // The rewards result reaches applyRewards, which ends in validateVoucher,
                        // so this branch also reaches cartCalculations.
                        getRewards()

                    } else {
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                                // The listener is removed before unchecking, so this reset does
                                // not trigger a recalculation of its own.
                                getViewDataBinding()!!.cbRedeem.setOnCheckedChangeListener(null)
                                getViewDataBinding()!!.cbRedeem.isChecked = false
                                cartRedeem = 0.00f
                                getViewDataBinding()!!.llRedeem.visibility = View.GONE
                                getViewDataBinding()!!.animationRedeemLoading.visibility = View.GONE
                            }
                        }
                        // Re-checks the voucher against the new amounts and then recalculates.
                        validateVoucher(false)
                    }
                    // createOrder now finds offerCheckOrder set and goes straight to
                    // selectPaymentMethod.
                    if (sendToPayment == true) {
                        createOrder()
                    }
                }
                Status.ERROR -> {
                    showToast(it.message, requireActivity())
                }
            }
        })

        cartViewModel.lvGetRewards.observe(this, EventObserver {
            when (it.status) {
                // While loading, isValidOrder blocks the order with a wait message.
                Status.LOADING -> {
                    isRewardsLoading = true
                }
                Status.SUCCESS -> {
                    isRewardsLoading = false
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            getViewDataBinding()!!.animationRedeemLoading.visibility =
                                View.GONE
                        }
                    }
                    appliedRewards = it.data!!
                    applyRewards()
                }
                // A failed request drops the rewards entirely: no redeem row and no redeem amount.
                Status.ERROR -> {
                    isRewardsLoading = false
                    appliedRewards = null
                    getViewDataBinding()!!.llRedeem.visibility = View.GONE
                    cartRedeem = 0.00f
                    getViewDataBinding()!!.cbRedeem.isChecked = false
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            getViewDataBinding()!!.animationRedeemLoading.visibility =
                                View.GONE
                        }
                    }
                }
            }
        })

        cartViewModel.lvApplyVoucherCode.observe(this, EventObserver {
            when (it.status) {
                // The entered code is cleared because the applied code is shown as the field's
                // hint once showCalculatedAmountsAndMoveNext runs.
                Status.SUCCESS -> {
                    appliedVoucher = it.data
                    getViewDataBinding()!!.etPromocode.setText("")
                    validateVoucher(true)
                }
                Status.ERROR -> {
                    getViewDataBinding()!!.etPromocode.setText("")
                    showToast(it.message, requireActivity())
                }
            }
        })

        try{ cartViewModel.lvdeleteAllCart.observe(this,EventObserver{
            when (it.status) {
                Status.SUCCESS -> {
                }
            }
        })
        }catch (e:Exception){

        }
    }


    /********************************************************************/
    /*                        Rewards                              */
    /******************************************************************/


    private fun getRewards() {
        // The result is handled by the lvGetRewards observer.
        cartViewModel.executeGetRewards()
    }


    /**
     * Decides the redeem option from the user's rewards and the offer check. Percentage rewards
     * (value_type 1) need reward_percentage above 0, enough user points and the minimum order;
     * point rewards need reward_point above 0. Either way the redeem amount is
     * offerCheckOrder.rewardPoint, and it is subtracted only while cbRedeem is checked.
     */
    private fun applyRewards() {

        try {
            // Leaving this block early still re-validates the voucher below
            run rewards@{
                if (appliedRewards != null) {
                    // The points to be earned come from the offer check, not from the rewards
                    // record.
                    if (offerCheckOrder!!.order_point > 0) {
                        getViewDataBinding()!!.llEarn.visibility = View.VISIBLE
                        getViewDataBinding()!!.tvEarn.text =
                            String.format("You will earn %s points", Application.format(offerCheckOrder!!.order_point))
                    } else {
                        getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                    }

                    // Below the reward minimum the rewards record is dropped, so redeem stays
                    // hidden until the next getRewards call.
                    if (appliedRewards!!.minimum_order > cartSubtotal) {
                        appliedRewards = null
                        cartRedeem = 0.0f
                        getViewDataBinding()!!.cbRedeem.isChecked = false
                        getViewDataBinding()!!.llRedeem.visibility = View.GONE
                    } else {
                        if (appliedRewards!!.value_type == 1) {
                            if (appliedRewards!!.reward_percentage > 0) {
                                // Example: subtotal 20, minimum 10, rewardPoint 3 and 50 user
                                // points give cartRedeem 3, which becomes the reward discount once
                                // the box is checked.
                                if (myPreferences.loggedInUserDetails!!.total_earn_point >= offerCheckOrder!!.rewardPoint && cartSubtotal >= appliedRewards!!.minimum_order) {
                                    if (offerCheckOrder!!.rewardPoint > 0) {

                                        cartRedeem = offerCheckOrder!!.rewardPoint
                                        cartRewardDiscount = if (getViewDataBinding()!!.cbRedeem.isChecked && appliedRewards != null) {
                                            cartRedeem
                                        } else {
                                            0.0f
                                        }

                                        if (cartRewardDiscount > 0) {
                                            getViewDataBinding()!!.tvRewardDiscount.text = "-" + Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        } else {
                                            getViewDataBinding()!!.tvRewardDiscount.text = Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        }

                                        getViewDataBinding()!!.llRedeem.visibility = View.VISIBLE
                                        getViewDataBinding()!!.tvRedeemPoints.text = Application.currencySymbol + Application.format(cartRedeem)

                                        // "#.##" drops trailing zeros, so 10.0 shows as "10" and
                                        // 12.5 as "12.5"; %% prints a literal percent sign.
                                        val format = DecimalFormat("#.##")
                                        getViewDataBinding()!!.cbRedeem.text = String.format("Redeem amount (%s%%)", format.format(offerCheckOrder!!.rewardPercentage))
                                        return@rewards
                                    }

                                }
                            }

                            // Reached when any percentage condition fails; the redeem row is
                            // hidden and unchecked.
                            getViewDataBinding()!!.llRedeem.visibility = View.GONE
                            getViewDataBinding()!!.cbRedeem.isChecked = false

                        } else {

                            if (appliedRewards!!.reward_point > 0) {
                                // Strict comparisons here: the user needs more points than
                                // rewardPoint, and rewardPoint must be below the subtotal, so
                                // rewardPoint 5 with a subtotal of 5 keeps redeem hidden.
                                if (myPreferences.loggedInUserDetails!!.total_earn_point > offerCheckOrder!!.rewardPoint &&
                                    offerCheckOrder!!.rewardPoint < cartSubtotal
                                ) {
                                    if (offerCheckOrder!!.rewardPoint > 0) {

                                        cartRedeem = offerCheckOrder!!.rewardPoint
                                        cartRewardDiscount = if (getViewDataBinding()!!.cbRedeem.isChecked && appliedRewards != null) {
                                            cartRedeem
                                        } else {
                                            0.0f
                                        }

                                        if (cartRewardDiscount > 0) {
                                            getViewDataBinding()!!.tvRewardDiscount.text = "- " + Application.currencySymbol + " " + Application
                                                .format(cartRewardDiscount)
                                        } else {
                                            getViewDataBinding()!!.tvRewardDiscount.text = Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        }

                                        getViewDataBinding()!!.llRedeem.visibility = View.VISIBLE
                                        getViewDataBinding()!!.tvRedeemPoints.text = Application.currencySymbol + Application.format(cartRedeem)
                                        getViewDataBinding()!!.cbRedeem.text = "Redeem amount"
                                        return@rewards
                                    }
                                }
                            }

                            // Reached when any point-based condition fails.
                            getViewDataBinding()!!.llRedeem.visibility = View.GONE
                            getViewDataBinding()!!.cbRedeem.isChecked = false
                        }
                    }
                } else {
                    getViewDataBinding()!!.llRedeem.visibility = View.GONE
                    getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                    getViewDataBinding()!!.cbRedeem.isChecked = false
                }
            }
            // Every path ends here, including the early returns from the labelled block.
            validateVoucher(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /********************************************************************/
    /*                      Delivery Instructions                      */
    /******************************************************************/

    private fun setupDeliveryInstructions() {
        // Both lists are cleared first, and every instruction's isSelected flag is reset, so a
        // change of order type starts with nothing ticked. The adapter holds defaultInstructions,
        // so it only needs a notify.
        selectedDeliveryInstructions.clear()
        defaultInstructions.clear()
        if (checkout_list.size > 0) {
            for (v in checkout_list) {
                v.isSelected = false
                // With pickup, "pickup" and "both" entries are kept and "delivery" ones dropped;
                // with orderType 0 only "both" entries survive.
                if (orderType == 2 && v.order_type.equals("pickup", true)) {
                    defaultInstructions.add(v)
                } else if (orderType == 1 && v.order_type.equals("delivery", true)) {
                    defaultInstructions.add(v)
                } else if (v.order_type.equals("both", true)) {
                    defaultInstructions.add(v)
                }
            }

            if (activity != null) {
                requireActivity().runOnUiThread {
                    if (defaultInstructions.size > 0) {
                        getViewDataBinding()!!.rvDeliveryInstructions.visibility = View.VISIBLE
                    } else {
                        getViewDataBinding()!!.rvDeliveryInstructions.visibility = View.GONE
                    }

                    defaultInstructionsAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }



    /********************************************************************/
    /*                        Time Slots                              */
    /******************************************************************/

    private fun fetchTimeSlots(){
        // The response is handled by the lvGetTimeSlots observer, which goes on to choose the
        // order type.
        cartViewModel.executeTimeSlots(Application.RESTAURANT_ID!!, CommonFunctions.getToday()!!)
    }



    /**
     * Sets the service and delivery fees for the order type, then, once the menu is loaded, either
     * applies offers or strips them when a voucher is active; both paths end in
     * showCalculatedAmountsAndMoveNext. With an empty menu no totals are shown here.
     * isfromAddressSelection carries an address pick on into order creation.
     */
    private fun cartCalculations(isfromAddressSelection: Boolean = false) {
        try {
            if (orderType == 1) {
                if (restaurant!!.servicecharge_delivery) {
                    // service_charge_type 0 is a percentage of the subtotal: 2.5 on 40 gives 1.0.
                    // Any other type is a flat amount.
                    if (restaurant!!.service_charge_type == 0) {
                        cartServiceFee = (cartSubtotal * (restaurant!!.service_charge / 100))
                    } else {
                        cartServiceFee = restaurant!!.service_charge
                    }

                } else
                    cartServiceFee = 0f

                // No delivery fee when delivery is free or no address is chosen; a charge of 0 or
                // less also counts as 0.
                cartDeliveryFee =
                    if (freeDelivery || deliverableAddress == null) 0f else (if ((deliverableAddress!!.deliveryCharge > 0)) deliverableAddress!!.deliveryCharge else 0f)


            } else if (orderType == 2) {
                if (restaurant!!.servicecharge_picked) {
                    if (restaurant!!.service_charge_type == 0) {
                        cartServiceFee = (cartSubtotal * (restaurant!!.service_charge / 100))
                    } else {
                        cartServiceFee = restaurant!!.service_charge
                    }
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llServiceCharge.visibility = View.VISIBLE
                        }
                } else {
                    cartServiceFee = 0f
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llServiceCharge.visibility = View.GONE
                        }
                }
                // Pickup never carries a delivery fee.
                cartDeliveryFee = 0f
            }

            if (surchargesItems!!.size > 0) {
                viewDataBinding!!.llSurcharges.visibility = View.VISIBLE
            } else {
                viewDataBinding!!.llSurcharges.visibility = View.GONE
            }

            if (restaurant_menu.size > 0) {
                if (!voucherApplied) {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            // ApplyOffers runs on the IO dispatcher and posts its own view changes
                            // back to the UI thread.
                            CoroutineScope(Dispatchers.IO).launch {
                                ApplyOffers(isfromAddressSelection)
                            }
                        }
                } else {
                    // With a voucher active, offers are dropped: offer lines are removed from
                    // feed, freeItems are cleared, cartOffer is zeroed and the free-product banner
                    // is hidden.
                    offerApplied = true
                    multiplePriceOfferApplied = true
                    multiplPriceOfferApplicable = false
                    CoroutineScope(Dispatchers.IO).launch {
                        freeItems.clear()

                        try {
                            // Works on a copy so feed is not changed while it is being iterated.
                            // Example: [burger, Offer drink] becomes [burger]. If only offer lines
                            // were present the copy is empty and feed is left unchanged.
                            val offerRemoved = arrayListOf<Any>()
                            offerRemoved.addAll(feed)
                            feed.forEach {
                                if (it is CartItem) {
                                    if (it.addon_name.equals("offer", true)) {
                                        offerRemoved.remove(it)
                                    }
                                }
                            }
                            if (offerRemoved.size > 0) {
                                feed.clear()
                                feed.addAll(offerRemoved)
                            }
                        } catch (ex: java.util.ConcurrentModificationException) {
                            ex.printStackTrace()
                        }
                        offerApplied = false

                        if (activity != null)
                            requireActivity().runOnUiThread {
                                viewDataBinding!!.llSelectProducts.visibility = View.GONE
                                viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                                cartBasketItemsAdapter!!.notifyDataSetChanged()
                            }

                        cartOffer = 0.0f
                        showCalculatedAmountsAndMoveNext()

                    }

                    // After an address pick, the order is validated and created straight away on
                    // this path.
                    if (isfromAddressSelection) {
                        if (isValidOrder()) {
                            createOrder()
                        }
                    }
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()

        }
    }

    /**
     * Rebuilds the offer state from offerCheckOrder. Old offer lines are removed first, then
     * eligible free-product offers that match the order type become free lines, otherwise applied
     * free items and a flat offer amount are used. Every path ends in updateUI.
     */
    fun ApplyOffers(isfromAddressSelection: Boolean = false) {

        cartOffer = 0.0f
        // Only when the last pass applied an offer are its "Offer" lines removed, so updateUI does
        // not append them again next to the old ones.
        if (offerApplied) {
            freeItems.clear()
            try {
                val offerRemoved = arrayListOf<Any>()
                offerRemoved.addAll(feed)
                feed.forEach {
                    if (it is CartItem) {
                        if (it.addon_name.equals("offer", true)) {
                            offerRemoved.remove(it)
                        }
                    }
                }

                if (offerRemoved.size > 0) {
                    feed.clear()
                    feed.addAll(offerRemoved)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()

            }
            offerApplied = false
        }
        if (offerCheckOrder != null) {
            if ((offerCheckOrder!!.eligible_offers != null) && offerCheckOrder!!.eligible_offers!!.size > 0) {
                multiplePriceOfferApplied = false

                // The claim banner is shown as soon as eligible offers exist, even before the
                // order type is checked below.
                if (activity != null)
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llSelectProducts.visibility = View.VISIBLE
                        viewDataBinding!!.llSelectProducts.isEnabled = true
                        viewDataBinding!!.tvSelectProducts.text = "Claim your free product(s)"
                    }

                // The offer counts only when its order_type matches the chosen type, compared
                // case-insensitively.
                val orderDelivery =
                    (orderType == 1 && offerCheckOrder!!.order_type.equals(
                        "delivery",
                        true
                    ))

                val orderPickup =
                    (orderType == 2) && (offerCheckOrder!!.order_type.equals(
                        "pickup",
                        true
                    ))

                if (orderDelivery || orderPickup) {

                    offerApplied = true
                    multiplePriceOfferApplied = true
                    multiplPriceOfferApplicable = false

                    // The user's choice from the free-item sheet wins; the offer check's own
                    // product list is used until a choice has been made.
                    appliedPriceOffer = priceOffer ?: offerCheckOrder

                    offerPercentage = 0.0f
                    cartOffer = 0.0f

                    // Only checked products with a positive quantity become free lines, each with
                    // zero price and total and the add-on name "Offer", which is how later passes
                    // find and remove them.
                    appliedPriceOffer!!.products!!.forEach { offerItem ->
                        if (offerItem.checked && offerItem.quantity > 0) {

                            freeItems.add(CartItem().apply {
                                menu_price = 0.0f
                                menu_id = 0
                                id = 0
                                menu_name = offerItem.name
                                menu_size = ""
                                // Inside apply, res_id would resolve to the CartItem property, so
                                // the companion field is named explicitly.
                                res_id = Companion.res_id.toInt()
                                menu_type = ""
                                quantity = offerItem.quantity
                                addon_name = "Offer"
                                addon_price = 0.0f
                                total = 0.0f
                            })
                            if (activity != null)
                                activity?.runOnUiThread {
                                    viewDataBinding!!.tvSelectProducts.text =
                                        "Free product(s) selected, Click to view/change"
                                }
                        }
                    }

                    // This return calls updateUI without isfromAddressSelection, so an
                    // address-driven recalculation that ends here does not start order creation.
                    updateUI()
                    return
                } else if (orderDelivery || orderPickup) {

                    offerApplied = true
                    multiplePriceOfferApplied = true
                    multiplPriceOfferApplicable = true

                    moveToNext = false

                    updateUI()
                    return
                }
            }

            // Also reached when eligible offers exist but their order type does not match; the
            // banner shown above is hidden again here.
            multiplePriceOfferApplied = false
            appliedPriceOffer = null

            activity?.runOnUiThread {
                viewDataBinding!!.llSelectProducts.visibility = View.GONE
                viewDataBinding!!.llSelectProducts.isEnabled = false
            }

            if ((offerCheckOrder!!.applied_offers != null) && offerCheckOrder!!.applied_offers!!.size > 0)
                offerCheckOrder!!.applied_offers!!.forEach {
                    // Positional destructuring of the data class: the third component is used as
                    // the menu id, the fifth as the name and the eleventh as the quantity, so
                    // reordering that model's constructor changes what lands here.
                    val (_, _, menuid, _, menuName, _, _, _, _, _, quantity) = it
                    freeItems.add(CartItem().apply {
                        menu_price = 0.0f
                        menu_id = menuid
                        menu_name = menuName
                        menu_size = ""
                        // The restaurant id comes from the offer check response, as a string
                        // converted to Int.
                        res_id = offerCheckOrder!!.restaurant_id!!.toInt()
                        menu_type = ""
                        this.quantity = quantity

                        addon_name = "Offer"
                        addon_price = 0.0f
                        total = 0.0f
                    })
                    offerApplied = true
                    offerAmount = 0.0f
                    offerPercentage = 0.0f
                    cartOffer = 0.0f
                }

            // The amount applies only when the subtotal is strictly greater: an offer of 5 on a
            // subtotal of 5 gives nothing, while on 20 cartOffer becomes 5.
            if (offerCheckOrder!!.offer_amount > 0 && cartSubtotal > offerCheckOrder!!.offer_amount) {
                cartOffer = offerCheckOrder!!.offer_amount
                // With a percentage present, the amount is still what is subtracted and the
                // percentage only labels it; without one, offerPercentage holds the amount and
                // flat mode shows it as currency.
                if (offerCheckOrder!!.offer_percentage > 0 && offerCheckOrder!!.offer_amount > 0) {
                    offerPercentage = offerCheckOrder!!.offer_percentage
                    flatOfferMode = false
                    flatOfferModeField = false
                    offerApplied = true
                } else if (offerCheckOrder!!.offer_amount > 0) {
                    offerPercentage = offerCheckOrder!!.offer_amount
                    flatOfferMode = true
                    flatOfferModeField = true
                    offerApplied = true

                }
            }
        }
        updateUI(isfromAddressSelection)

    }

    /**
     * Adds the free lines to feed on the UI thread and then recalculates the totals, which happens
     * even when the fragment has no activity.
     */
    private fun updateUI(isfromAddressSelection: Boolean = false) {

        if (activity != null) {

            requireActivity().runOnUiThread {
                // Appends without checking for duplicates; ApplyOffers has already removed the
                // earlier offer lines when offerApplied was set.
                feed.addAll(freeItems)
                viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                cartBasketItemsAdapter!!.notifyDataSetChanged()

            }

            // Order creation is attempted only when the caller came from address selection, on
            // the UI thread (its checks toast and navigate; feed changes there).
            // Amounts are still recalculated even when the fragment has no activity.
            if (isfromAddressSelection) {
                requireActivity().runOnUiThread { if (isValidOrder()) createOrder() }

            }
        }
        // Runs on the caller's thread; the method posts its own view changes.
        showCalculatedAmountsAndMoveNext()

    }


    /**
     * Computes cartTotal, applies the wallet check, may continue into createOrder when moveToNext
     * is set, and then writes all amounts and voucher button states to the views.
     */
    private fun showCalculatedAmountsAndMoveNext() {
        try {
            val redeem = viewDataBinding!!.cbRedeem.isChecked
            // The reward discount counts only while redeem is checked and a rewards record is
            // present.
            cartRewardDiscount = if (redeem && appliedRewards != null) cartRedeem else 0.00f
            // Voucher and offer discounts are added together into one discount line.
            cartDiscount = if (voucherDiscount > 0 || cartOffer > 0) voucherDiscount + cartOffer else 0f
            // Delivery example: subtotal 20 + tip 1 + delivery 2.5 + service 1 − discount 2 +
            // charity 0.5 gives 23.0. Pickup leaves out tip and delivery fee. Surcharges are not
            // in cartTotal.
            if (orderType == 1)
                cartTotal = cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity
            else
                cartTotal = cartSubtotal + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity

            // Wallet validation
            if (loggedInUser!!.wallet_amount < cartTotal) {
                // A credit or wallet method is dropped when the wallet balance is below the total,
                // for example 10 against 23; other method types stay selected.
                if (paymentMethod != null) {
                    if (paymentMethod!!.type.equals("credit", ignoreCase = true)) {
                        paymentMethod = null
                    } else {
                        if (paymentMethod!!.type.equals("wallet", ignoreCase = true)) {
                            paymentMethod = null
                        }
                    }
                }
            }
            if (moveToNext) {
                if (isValidOrder()) {
                    moveToNext = false
                    createOrder()
                }
            }
            if (activity != null) {
                requireActivity().runOnUiThread {
                    // Checked again inside the posted block, because the fragment can detach
                    // between posting and running.
                    if (activity == null) return@runOnUiThread
                    viewDataBinding!!.tvSubtotal.text =
                            Application.getCurrencySymbol() + Application.format(cartSubtotal)
                    viewDataBinding!!.tvServiceFee.text =
                            Application.getCurrencySymbol() + Application.format(
                                    cartServiceFee
                            )
                    viewDataBinding!!.tvDeliveryFee.text =
                            Application.getCurrencySymbol() + Application.format(
                                    cartDeliveryFee
                            )
                    // The voucher label wins over offer labels: a percentage voucher shows its
                    // rate and any other mode shows its value as currency.
                    if (voucherApplied) {
                        if (appliedVoucher!!.offer_mode.equals("percentage", ignoreCase = true)) viewDataBinding!!.tvDiscountTitle.text = String.format(
                                "Discount (%s%%)",
                                Application.format(appliedVoucher!!.offer_value)
                        ) else viewDataBinding!!.tvDiscountTitle.text =
                                "Discount (" + Application.getCurrencySymbol() + Application.format(
                                        appliedVoucher!!.offer_value
                                ) + ")"
                    } else {
                        // Without a voucher, the offer label shows offerPercentage, as currency in
                        // flat mode or as a percent otherwise; with no offerPercentage, the
                        // discount amount is used the same way.
                        if (offerPercentage > 0) {
                            if (flatOfferMode) viewDataBinding!!.tvDiscountTitle.text =
                                    "Discount (" + Application.getCurrencySymbol() + Application.format(
                                            offerPercentage
                                    ) + ")" else viewDataBinding!!.tvDiscountTitle.text = String.format(
                                    "Discount (%s%%)",
                                    offerPercentage
                                )
                        } else {
                            if (cartDiscount > 0) {
                                if (flatOfferMode) viewDataBinding!!.tvDiscountTitle.text =
                                        "Discount (" + Application.getCurrencySymbol() + Application.format(
                                                cartDiscount
                                        ) + ")" else viewDataBinding!!.tvDiscountTitle.text = String.format(
                                        "Discount (%s%%)",
                                        cartDiscount
                                )
                            }
                        }
                    }
                    // Written even when zero; the row's visibility below decides whether it is
                    // seen.
                    viewDataBinding!!.tvDiscount.text = "-" + Application.getCurrencySymbol() + Application.format(cartDiscount)
                    viewDataBinding!!.tvRewardDiscount.text =
                            "-" + Application.getCurrencySymbol() + Application.format(
                                    cartRewardDiscount
                            )
                    // The charity row copies the checkbox text as its title and appears only while
                    // checked with a positive amount.
                    if (cartCharity > 0 && viewDataBinding!!.cbCharity.isChecked) {
                        viewDataBinding!!.llCharityTitle.setVisibility(View.VISIBLE)
                        viewDataBinding!!.tvCharityMessageTitle.text = viewDataBinding!!.cbCharity.text.toString()
                        viewDataBinding!!.tvCharityAmountTitle.text =
                                "${getCurrencySymbol(myPreferences)}${Application.format(
                                        cartCharity
                                )}"
                    } else
                        viewDataBinding!!.llCharityTitle.setVisibility(View.GONE)
                    // The tip row appears only when the restaurant accepts driver tips and the tip
                    // is above 0.
                    if (restaurant!!.driver_tip) {
                        if (cartTip > 0) {
                            viewDataBinding!!.llDriverTip.setVisibility(View.VISIBLE)
                            viewDataBinding!!.tvDriverTipAmount.text =
                                    Application.getCurrencySymbol() + Application.format(
                                            cartTip
                                    )
                        } else viewDataBinding!!.llDriverTip.setVisibility(View.GONE)
                    } else viewDataBinding!!.llDriverTip.setVisibility(View.GONE)
                    if (cartDiscount > 0) viewDataBinding!!.llDiscount.setVisibility(View.VISIBLE) else viewDataBinding!!.llDiscount.setVisibility(
                            View.GONE
                    )
                    if (cartRewardDiscount > 0) viewDataBinding!!.llRewardDiscount.setVisibility(View.VISIBLE) else viewDataBinding!!.llRewardDiscount.setVisibility(
                            View.GONE
                    )
                    if (cartDeliveryFee > 0) viewDataBinding!!.llDeliveryFee.setVisibility(View.VISIBLE) else viewDataBinding!!.llDeliveryFee.setVisibility(
                            View.GONE
                    )
                    if (cartServiceFee > 0) viewDataBinding!!.llServiceCharge.setVisibility(View.VISIBLE) else viewDataBinding!!.llServiceCharge.setVisibility(
                            View.GONE
                    )
                    // The place-order button shows only for a positive total; getCartTotal
                    // includes surcharges, so this total can differ from cartTotal.
                    try {
                        if (getCartTotal() > 0) {
                            viewDataBinding!!.llPlaceOrder.setVisibility(View.VISIBLE)
                            viewDataBinding!!.tvTotal.text =
                                    Application.getCurrencySymbol() + Application.format(getCartTotal())
                        } else {
                            viewDataBinding!!.llPlaceOrder.setVisibility(View.GONE)
                            viewDataBinding!!.tvTotal.text = Application.getCurrencySymbol() + "0.00"
                        }
                    } catch (ignored: Exception) {
                    }
                    // Shown on every refresh, including a total of 0 or below.
                    viewDataBinding!!.tvOrderTotal.text = "Total: " + Application.getCurrencySymbol() + Application.format(getCartTotal())

                    // Voucher management
                    if (voucherApplied) {
                        // An applied voucher locks the field and turns the button into Remove,
                        // with the code shown as the hint.
                        viewDataBinding!!.etPromocode.isEnabled = false
                        viewDataBinding!!.btnApplyPromocode.background =
                                ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_button_red_filled)
                        viewDataBinding!!.btnApplyPromocode.setTextColor(ContextCompat.getColor(
                                requireActivity(),
                                R.color.white
                        ))
                        viewDataBinding!!.btnApplyPromocode.text = "Remove"
                        viewDataBinding!!.etPromocode.hint = appliedVoucher!!.voucher_code
                    } else {
                        // Without a voucher the field is unlocked and cleared on every refresh, so
                        // any half-typed code is emptied by the next recalculation.
                        viewDataBinding!!.etPromocode.isEnabled = true
                        viewDataBinding!!.etPromocode.setText("")
                        viewDataBinding!!.btnApplyPromocode.background =
                                ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_button_white_filled)
                        viewDataBinding!!.btnApplyPromocode.setTextColor(ContextCompat.getColor(
                                requireActivity(),
                                R.color.black
                        ))
                        viewDataBinding!!.btnApplyPromocode.text = "Apply"
                        viewDataBinding!!.etPromocode.hint = "Promo code... "
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Same formula as cartTotal plus surcharges; this is the total shown to the user and sent as
     * "order_total".
     */
    private fun getCartTotal(): Float {
        return if (orderType == 1) {
            cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity +cartSurcharges
        } else {
            cartSubtotal + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity+cartSurcharges
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its own message or screen and
     * returns false: open restaurant, delivery minimum, slot, free-product quantity, rewards
     * loading, delivery address and device date. An exception in any check is printed and the
     * method then returns true.
     */
    internal fun isValidOrder(): Boolean {
        try {
            // The place-order button is disabled for two seconds on every call, whether or not the
            // order is valid.
            disableButton()
            if (orderType == 0) {
                showRestaurantIsClosed(
                    "Unfortunately, ${restaurant!!.restaurant_name} is currently closed", true
                )
                return false
            } else if (orderType == 1) {
                // The minimum applies to delivery only: a minimum of 15 rejects a subtotal of 12.
                if (restaurant!!.minimum_order > cartSubtotal) {
                    showToast("Minimum order value is " + Application.currencySymbol + Application.format(restaurant!!.minimum_order),requireActivity())
                    return false
                }
            }
            if (Validators.isNullOrEmpty(selectedTimeSlot)) {
                if (orderType == 1) {
                    showToast("Please select delivery slot",requireActivity())
                } else {
                    showToast("Please select collection slot",requireActivity())
                }

                return false
            }
            // The quantities of every offer product, checked or not, must add up to offerQuantity;
            // an offer of 2 with 1 selected reopens the sheet with isShowScreen true and stops
            // moveToNext.
            if (multiplePriceOfferApplied && !multiplPriceOfferApplicable) {
                if (appliedPriceOffer!=null){
                    var pricedQuantity = 0
                    for (product in appliedPriceOffer!!.products!!) {
                        pricedQuantity += product.quantity
                    }
                    if (pricedQuantity != appliedPriceOffer!!.offerQuantity) {
                        moveToNext = false
                        openFreeItemDialog(true)
                        return false
                    }
                }

            }
            if (isRewardsLoading) {
                showToast("Please wait rewards are loading",requireActivity())
                return false
            }
            // A delivery order needs an address, and one flagged as not deliverable is rejected
            // too; both cases open the address dialog without a cancel option.
            if (orderType == 1 && deliverableAddress == null) {
                openDeliveryAddressDialog(false)
                return false
            } else if (orderType == 1 && deliverableAddress != null && !deliverableAddress!!.deliverable) {
                showToast("Please select other address,Could not deliver to this address",requireActivity())
                openDeliveryAddressDialog(false)
                return false
            }
            // Both dates are reduced to yyyy-MM-dd before parsing, so only the day is compared.
            // The server value is in seconds and becomes milliseconds with * 1000L.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val serverToday =
                sdf.parse(
                    CommonFunctions.formatMili(
                        (myPreferences.siteSettings!!.today) * 1000L,
                        "yyyy-MM-dd"
                    )
                )
            val deviceInstant =
                sdf.parse(
                    CommonFunctions.formatMili(
                        System.currentTimeMillis(),
                        "yyyy-MM-dd"
                    )
                )
            // Rejects only a device date earlier than the server's date; a device date ahead of
            // the server is accepted.
            if (serverToday!!.compareTo(deviceInstant)>0){
                showToast("Please check device date",requireActivity())
                return false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Opens the address dialog through the activity's nav controller with the restaurant id and
     * the cancellable flag. The change-location button stays disabled for two seconds, so a double
     * tap cannot open the dialog twice.
     */
    private fun openDeliveryAddressDialog(cancellable: Boolean) {
        viewDataBinding!!.tvChangeLocation.isEnabled = false

        val bundle = Bundle()
        bundle.putString("res_id", res_id.toString())
        bundle.putBoolean("cancellable", cancellable)
        MainActivity.navController.navigate(R.id.address_dialog, bundle)
        // Re-enable the location button after a short delay to avoid double taps
        lifecycleScope.launch {
            delay(2000)
            viewDataBinding!!.tvChangeLocation.isEnabled = true
        }
    }

    /**
     * Runs on the IO dispatcher: old Header and Menu rows are removed from feed, then every menu
     * item with is_suggest 1 and no matching cart rows is appended under one new Header. Items A
     * and B both suggested, with only A in the cart, give Header then B.
     */
    internal fun showSuggestions() {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                if (feed.size > 0) {
                    suggestedMenuItems.clear()

                    try {
                        val tempFeed: ArrayList<Any> = ArrayList()
                        tempFeed.addAll(feed)
                        for (i in feed) {
                            if (i is Header) {
                                tempFeed.remove(i)
                            } else if (i is com.alrovik.data.model.Menu) {
                                tempFeed.remove(i)
                            }
                            // Set inside the loop, so it becomes true only when feed had rows to
                            // scan.
                            isSuggestionInProgress = true
                        }
                        // feed is replaced only when some rows remain after the stripping.
                        if (tempFeed.size > 0) {
                            feed.clear()
                            feed.addAll(tempFeed)
                        }

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
                try {
                    for (menu in restaurant_menu) {
                        if (menu.is_suggest == 1) {
                            // A count of 0 means the item is not in the cart yet, so suggestions
                            // never repeat something already ordered.
                            if (Application.appDatabase!!.cartDao()!!
                                    .getMenuItemCartCounts(menu.id) == 0
                            ) {
                                suggestedMenuItems.add(menu)
                            }
                        }
                    }

                    if (suggestedMenuItems.size > 0) {

                        val tempFeedForSuggestion = ArrayList<Any>()
                        val head = Header()
                        tempFeedForSuggestion.add(head)
                        tempFeedForSuggestion.addAll(suggestedMenuItems)

                        feed.addAll(tempFeedForSuggestion)
                        // Cleared here once suggestions are added, and below when none were found.
                        isSuggestionInProgress = false
                        requireActivity().runOnUiThread {
                            cartBasketItemsAdapter!!.notifyDataSetChanged()
                        }
                    }
                    if (isSuggestionInProgress && suggestedMenuItems.size == 0) {
                        isSuggestionInProgress = false
                    }
                } catch (e: java.util.ConcurrentModificationException) {
                    e.printStackTrace()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e("Suggestion error", "exception", e)
        }
    }

    /**
     * A restaurant is closed when its status is false, online_order is "no", or both delivery and
     * pickup are "no"; then both options are disabled and orderType stays 0. Otherwise delivery is
     * preferred when it is enabled and has slots, and pickup is used next. The checkout screen is
     * set up in both cases.
     */
    private fun validateRestaurantOpeningAndClosing() {
        if (!restaurant!!.status || restaurant!!.online_order.equals(
                "no",
                ignoreCase = true
            ) || (restaurant!!.restaurant_delivery.equals(
                "no",true)&& restaurant!!.restaurant_pickup.equals("no",true))

        ) {
            showRestaurantIsClosed(
                "Unfortunately, ${restaurant!!.restaurant_name} is currently closed", true
            )
            deliveryType(0)
            pickupType(0)

            orderType= 0

            viewDataBinding!!.llDeliveryDate.visibility = View.GONE
        }
        else{
            // The slot list is checked only after delivery is "yes", because && stops at a false
            // first test.
            if (restaurant!!.restaurant_delivery.equals("yes",true)&&isSlotsAvailable(timeSlotsModel!!.delivery!!)) {
                // The empty branch leaves pickup as it is when it is also available; otherwise
                // pickup is disabled.
                if (!(restaurant!!.restaurant_pickup.equals(
                        "no",true)) && isSlotsAvailable(timeSlotsModel!!.pickup!!
                        )) {
                } else {
                    pickupType(0)
                    viewDataBinding!!.llCustomPickup.isEnabled = false
                }
                deliveryType(1)
                orderType = 1
                viewDataBinding!!.llDeliveryDate.visibility = View.VISIBLE
                viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.delivery!!)
                // performClick takes the same path as a user tap on the delivery option, which
                // selects the type and loads its slot and amounts.
                viewDataBinding!!.llTopCustomDelivery.performClick()
            }
            else {
                deliveryType(0)
                orderType = 0

                if (restaurant!!.restaurant_pickup.equals("yes",ignoreCase = true)&&isSlotsAvailable(timeSlotsModel!!.pickup!!)) {
                    pickupType(1)
                    viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.pickup!!)
                    orderType = 2
                    viewDataBinding!!.llDeliveryDate.visibility = View.VISIBLE
                    // Pickup is selected the same way, through a click on its outer container.
                    viewDataBinding!!.llTopCustomPickup.performClick()
                } else {
                    pickupType(0)
                    orderType = 0
                    viewDataBinding!!.llDeliveryDate.visibility = View.GONE
                }
            }
        }

        continueSetupCheckoutScreen()

        // No usable order type was found, so the closed screen is shown and checkout is left when
        // it returns.
        if (orderType == 0) {
            showRestaurantIsClosed(
                "Unfortunately, ${restaurant!!.restaurant_name} is currently closed", true
            )
        }
    }

    /**
     * Slots count as available when any of today, tomorrow or the day after is non-empty.
     */
    private fun isSlotsAvailable(timeSlots: TimeSlots): Boolean {
        return !Validators.isNullOrEmpty(timeSlots.today) || !Validators.isNullOrEmpty(timeSlots.tomorrow) || !Validators.isNullOrEmpty(
            timeSlots.dayaftertomorrow
        )
    }

    /**
     * Address, cart rows and tip visibility are refreshed once the order type is known; the cart
     * reload leads on to the offer check and the amounts.
     */
    private fun continueSetupCheckoutScreen() {
        if (activity != null) {
            requireActivity().runOnUiThread {
                updateAddress()
                updateCartAdapterAndAmount()
                updateTipLayoutVisibility()
            }
        }
    }


    /**
     * Reloads the cart on a background thread: feed is rebuilt from the database rows, the upload
     * list is rebuilt and sent online, suggestions are added, and fetchCartSummary starts the
     * offer check. An empty cart switches to the empty view and asks the server to delete its
     * cart.
     */
    private fun updateCartAdapterAndAmount() {
        try {
            Thread {
                // feed is cleared first, so any suggestion and offer rows are dropped until
                // showSuggestions and ApplyOffers add them again.
                feed.clear()

                cartItems.clear()
                cartItems = Application.appDatabase!!.cartDao()!!.all as ArrayList<CartItem>

                cartItemArrayList.clear()
                try {
                    if (cartItems.size == 0) {
                        showEmptyCartUi()
                        deleteAllCart()
                    } else {
                        feed.addAll(cartItems)
                        for (cartItem in cartItems) {
                            // Positional destructuring of CartItem: components 3, 4, 5, 7, 8, 9,
                            // 11 and 12 are read as menu id, restaurant id, name, add-on name,
                            // price, sub add-on name, quantity and total.
                            val (_, _, menuId, restaurantId, menuName, _, addonName, menuPrice, subaddonName, _, quantity, totalPrice) = cartItem

                            val uploadCartItems = UploadCartItems()
                            // Addon and subaddon names are sent as one comma-separated value
                            if (!Validators.isNullOrEmpty(subaddonName)) {
                                uploadCartItems.subaddons_name =
                                    if (!Validators.isNullOrEmpty(addonName)) "$addonName," + subaddonName else subaddonName
                            } else {
                                uploadCartItems.subaddons_name = if (!Validators.isNullOrEmpty(addonName)) addonName else subaddonName
                            }
                            uploadCartItems.menu_price = menuPrice
                            uploadCartItems.menu_id = menuId
                            uploadCartItems.menu_name = menuName
                            uploadCartItems.quantity = quantity
                            uploadCartItems.restaurant_id = restaurantId
                            uploadCartItems.total_price = totalPrice
                            uploadCartItems.customer_id = loggedInUser!!.id
                            cartItemArrayList.add(uploadCartItems)
                        }
                        // The whole cart is sent, tagged with the user id.
                        updateCartOnline(loggedInUser!!.id.toString(), Gson().toJson(cartItemArrayList))
                    }
                } catch (ee: java.lang.Exception) {
                    ee.printStackTrace()
                }

                // Skipped while a suggestion pass is still stripping rows.
                if (!isSuggestionInProgress) {
                    showSuggestions()
                }
                // Runs even for an empty cart, so the subtotal and badge are updated in both
                // cases.
                fetchCartSummary()

                if (activity != null) {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                        cartBasketItemsAdapter!!.notifyDataSetChanged()
                    }
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Server-side delete; its observer takes no action on the result.
     */
    private fun deleteAllCart() {
        cartViewModel.executedeleteAllCart()
    }

    /**
     * The result is only logged by the lvGetUpdateCartOnline observer.
     */
    private fun updateCartOnline(customerId: String, uploadCartItems: String) {
        cartViewModel.executeUpdateCartOnline(customerId, uploadCartItems)
    }

    /**
     * On a background thread: the subtotal is read from the cart summary, the badge is updated,
     * and an offer check runs for the new subtotal with sendToPayment reset.
     */
    private fun fetchCartSummary() {
        Thread {
            cartSummary = Application.appDatabase!!.cartDao()!!.cartSummary
            cartSubtotal = cartSummary!!.total.toFloat()
            CommonFunctions.notifyCartCount(context)
            sendToPayment = false
            getOfferCheck()
        }.start()
    }

    /**
     * With no deliverable address, the default address is copied into it when one exists, or the
     * postcode street is shown, with no recalculation. With an address, the address and map are
     * refreshed and cartCalculations runs, carrying the address-selection flag on toward order
     * creation.
     */
    private fun updateAddress(isfromAddressSelection: Boolean = false) {
            if (deliverableAddress == null) {
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.tvAddressUsername.text =
                            loggedInUser!!.first_name + " " + loggedInUser!!.last_name

                        // When a postcode is stored, the map marker goes to the postcode
                        // coordinates even if a default address is the one shown.
                        if (defaultPostcode != null) {

                            if (defaultAddress != null) {
                                deliverableAddress = defaultAddress

                                viewDataBinding!!.tvAddress.text = "${defaultAddress!!.flat_no}, ${defaultAddress!!.address}"
                                viewDataBinding!!.tvZipcode.text = defaultAddress!!.zipcode
                            } else {
                                viewDataBinding!!.tvAddress.text = defaultPostcode!!.street
                                viewDataBinding!!.tvZipcode.text = defaultPostcode!!.post_code
                            }

                            viewDataBinding!!.llAddress.visibility = View.VISIBLE
                            if (userMap != null) {
                                val latLng = LatLng(
                                    defaultPostcode!!.latitude!!.toDouble(), defaultPostcode!!.longitude!!.toDouble()
                                )
                                // The first call adds the marker and later calls move the same
                                // one.
                                if (marker == null) {
                                    markerOptions = MarkerOptions().position(latLng)
                                    markerOptions = markerOptions!!.title(defaultPostcode!!.street  + ", " + defaultPostcode!!.post_code)
                                    marker = userMap!!.addMarker(markerOptions!!)
                                } else {
                                    marker!!.position = latLng
                                }
                                userMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                            }
                        } else if (defaultAddress != null) {

                            viewDataBinding!!.tvAddress.text = "${defaultAddress!!.flat_no}, ${defaultAddress!!.address}"
                            viewDataBinding!!.tvZipcode.text = defaultAddress!!.zipcode
                            viewDataBinding!!.llAddress.visibility = View.VISIBLE

                            // The default address becomes deliverable here, so later delivery fee
                            // calculations use it.
                            deliverableAddress = defaultAddress


                        } else {
                            // With neither postcode nor address, the address fields are emptied
                            // and the row is still shown, so the user can pick one.
                            viewDataBinding!!.tvAddressUsername.text =
                                loggedInUser!!.first_name + " " + loggedInUser!!.last_name
                            viewDataBinding!!.tvAddress.text = ""
                            viewDataBinding!!.tvZipcode.text = ""
                            viewDataBinding!!.pbAddress.visibility = View.GONE
                            viewDataBinding!!.llAddress.visibility = View.VISIBLE
                            viewDataBinding!!.tvNotDeliverable.visibility = View.GONE
                        }
                    }
                }
            } else {
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.tvAddressUsername.text =
                            loggedInUser!!.first_name + " " + loggedInUser!!.last_name

                        viewDataBinding!!.tvAddress.text = "${deliverableAddress!!.flat_no}, ${deliverableAddress!!.address}"
                        viewDataBinding!!.tvZipcode.text = deliverableAddress!!.zipcode

                        // The camera follows the chosen address at zoom 15 when the map is ready.
                        if (userMap != null) {
                            val latLng = LatLng(
                                deliverableAddress!!.latitude!!.toDouble(), deliverableAddress!!.longitude!!.toDouble()
                            )
                            if (marker == null) {
                                markerOptions = MarkerOptions().position(latLng)
                                markerOptions =
                                    markerOptions!!.title(deliverableAddress!!.flat_no + ", " + deliverableAddress!!.address)
                                marker = userMap!!.addMarker(markerOptions!!)
                            } else {
                                marker!!.position = latLng
                            }
                            userMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                        }

                        // Recalculates with the new address, so its delivery charge applies; with
                        // the flag set this continues into validation and createOrder.
                        cartCalculations(isfromAddressSelection)
                        viewDataBinding!!.pbAddress.visibility = View.GONE
                        viewDataBinding!!.llAddress.visibility = View.VISIBLE
                        viewDataBinding!!.tvNotDeliverable.visibility = View.GONE
                    }
                }
            }
    }


    private fun llCustomPickup() {
        pickupType(1)
        if (viewDataBinding!!.llCustomDelivery.isEnabled) {
            deliveryType(2)
        }
        if (selectedPickupTimeSlot != null) {
            viewDataBinding!!.tvDeliveryDate.text = selectedPickupTimeSlot!!.name
        } else {
            viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.pickup)
        }
        appliedVoucher = null
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
        if (voucherApplied) {
            validateVoucher(false)
        } else {
            cartCalculations()
        }
        getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
    }

    /**
     * Sets delivery_date, delivery_month, delivery_year and selectedTime from the slot label.
     * "ASAP" in any case means today. "Today: 18:30" and "Tomorrow: 18:30" take the text after the
     * space; any other label means two days ahead. An offer check follows for the new date.
     */
    private fun getSelectedDateAndTime(label: String) {
        val arr = label.split(" ".toRegex())
            .toTypedArray()
        // A new Calendar is made for each call, so the day reflects when the label is parsed, not
        // when the fragment was created.
        val cal: Calendar = Calendar.getInstance()
        if (label.equals("asap", ignoreCase = true)) {
            delivery_month = today_month + 1
            delivery_year = today_year
            delivery_date = today_day
            selectedTime = "asap"
        } else if (label.contains("Today")) {
            delivery_date = cal.get(Calendar.DATE)
            delivery_month = cal.get(Calendar.MONTH) + 1
            delivery_year = cal.get(Calendar.YEAR)
            // Splitting "Today: 18:30" on spaces gives ["Today:", "18:30"], so arr[1] is the time.
            selectedTime = arr[1]
        } else if (label.contains("Tomorrow")) {
            cal.add(Calendar.DATE, 1)
            delivery_date = cal.get(Calendar.DATE)
            delivery_month = cal.get(Calendar.MONTH) + 1
            delivery_year = cal.get(Calendar.YEAR)
            selectedTime = arr[1]
        } else {
            cal.add(Calendar.DATE, 2)
            delivery_date = cal.get(Calendar.DATE)
            delivery_month = cal.get(Calendar.MONTH) + 1
            delivery_year = cal.get(Calendar.YEAR)
            selectedTime = arr[1]
        }
        sendToPayment = false
        getOfferCheck()
    }

    /**
     * Returns the label of the first slot and sets selectedTimeSlot and the delivery date to
     * match. Today's slots are "hh:mm a" strings separated by commas: with "06:00 PM,07:00 PM" at
     * 5 PM the label is "Today: 18:00", but at 6:30 PM a slot already in the past makes the choice
     * ASAP. No slots on any day gives "Closed".
     */
    private fun getFirstSlot(timeSlots: TimeSlots?): String {
        if (timeSlots != null) {
            if (!Validators.isNullOrEmpty(timeSlots.today)) {
                val arr = timeSlots.today!!.split(",").toTypedArray()
                if (arr.isNotEmpty()) {
                    for (slotTime in arr) {
                        // The slot time is joined with today's date so it can be compared with the
                        // current moment.
                        val slotTimeDate = CommonFunctions.convertStringDateToDate(
                            "${CommonFunctions.formatMiliWithCaps(System.currentTimeMillis(), "dd-MM-yyyy")} $slotTime",
                            "dd-MM-yyyy hh:mm a"
                        )
                        val todayTimeDate = Date()
                        // One slot earlier than now is enough to switch to ASAP, and the per-type
                        // slot object is filled with the current date and time.
                        if (slotTimeDate != null && slotTimeDate.before(todayTimeDate)) {
                            selectedTimeSlot = "ASAP"
                            // orderType: 1 = delivery, 2 = pickup
                            if (orderType == 1) {
                                deliveryTimeSlot = "ASAP"
                                selectedDeliveryTimeSlot = TimeSlot()
                                selectedDeliveryTimeSlot!!.date = CommonFunctions.formatMili(
                                    System.currentTimeMillis(),
                                    "yyyy-MM-dd"
                                )
                                selectedDeliveryTimeSlot!!.name = "ASAP"
                                selectedDeliveryTimeSlot!!.time = CommonFunctions.formatMili(
                                    System.currentTimeMillis(),
                                    "hh:mm a"
                                )
                            }
                            if (orderType == 2) {
                                pickupTimeSlot = selectedTimeSlot
                                selectedPickupTimeSlot = TimeSlot()
                                selectedPickupTimeSlot!!.date = CommonFunctions.formatMili(
                                    System.currentTimeMillis(),
                                    "yyyy-MM-dd"
                                )
                                selectedPickupTimeSlot!!.name = "ASAP"
                                selectedPickupTimeSlot!!.time = CommonFunctions.formatMili(
                                    System.currentTimeMillis(),
                                    "hh:mm a"
                                )
                            }
                            return "ASAP"
                        }
                    }
                }
                // No slot today had passed, so the first one is used.
                selectedTimeSlot = arr[0]
                val toDate = Calendar.getInstance()
                delivery_date = toDate.get(Calendar.DATE)
                delivery_month = toDate.get(Calendar.MONTH) + 1
                delivery_year = toDate.get(Calendar.YEAR)
                return String.format(
                    "Today: %s",
                    CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm")
                )
            } else if (!Validators.isNullOrEmpty(timeSlots.tomorrow)) {
                val arr = timeSlots.tomorrow!!.split(",").toTypedArray()
                if (arr.isNotEmpty()) {
                    selectedTimeSlot = arr[0]
                    val toDate = Calendar.getInstance()
                    toDate.add(Calendar.DATE, 1)
                    delivery_date = toDate.get(Calendar.DATE)
                    delivery_month = toDate.get(Calendar.MONTH) + 1
                    delivery_year = toDate.get(Calendar.YEAR)
                    return String.format(
                        "Tomorrow: %s",
                        CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm")
                    )
                }
            } else if (!Validators.isNullOrEmpty(timeSlots.dayaftertomorrow)) {
                val arr = timeSlots.dayaftertomorrow!!.split(",").toTypedArray()
                if (arr.isNotEmpty()) {
                    selectedTimeSlot = arr[0]
                    val toDate = Calendar.getInstance()
                    toDate.add(Calendar.DATE, 2)
                    delivery_date = toDate.get(Calendar.DATE)
                    delivery_month = toDate.get(Calendar.MONTH) + 1
                    delivery_year = toDate.get(Calendar.YEAR)
                    // The day after tomorrow uses an unpadded day/month/year label: day 7, month 3
                    // gives "7/3/" followed by the year and the time.
                    return String.format(
                        "%d/%d/%d: %s",
                        delivery_date,
                        delivery_month,
                        delivery_year,
                        CommonFunctions.formatDate(selectedTimeSlot, "hh:mm a", "HH:mm")
                    )
                }
            }
        }
        // Also returned when a day's list is present but the split leaves nothing.
        return "Closed"
    }


    // state: 0 = disabled, 1 = selected, 2 = not selected
    @SuppressLint("SetTextI18n")
    private fun pickupType(state: Int) {
        // State 1 also makes pickup the order type, hides change-location and loads the pickup
        // instructions. Every state ends by refreshing the tip row, which hides the tip and zeroes
        // it for pickup.
        try {
            if (state == 0) {
                viewDataBinding!!.llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal)
                viewDataBinding!!.ivCustomPickup.setImageResource(R.drawable.icon_pickup)
                viewDataBinding!!.tvCustomPickup.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.black
                    )
                )
                viewDataBinding!!.tvCustomSubPickup.visibility = View.VISIBLE
                viewDataBinding!!.llCustomPickup.isEnabled = false
            }
            if (state == 1) {
                viewDataBinding!!.llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_selected)
                viewDataBinding!!.ivCustomPickup.setImageResource(R.drawable.icon_pickup_white)
                viewDataBinding!!.tvCustomPickup.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.white
                    )
                )
                viewDataBinding!!.tvCustomSubPickup.visibility = View.GONE
                viewDataBinding!!.tvOrderDateLabel.text = "Collection date & time"
                viewDataBinding!!.tvChangeLocation.visibility = View.GONE
                orderType = 2
                // Instructions are reloaded for the new type, and the result refilters the chips.
                fetchCheckoutList(2)
            }
            if (state == 2) {
                viewDataBinding!!.llCustomPickup.setBackgroundResource(R.drawable.round_corner_right_radio_normal)
                viewDataBinding!!.ivCustomPickup.setImageResource(R.drawable.icon_pickup)
                viewDataBinding!!.tvCustomPickup.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.black
                    )
                )
                viewDataBinding!!.tvCustomSubPickup.visibility = View.GONE
            }
            updateTipLayoutVisibility()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun llCustomDelivery() {
        deliveryType(1)
        Log.e("Custome delivery ", "Click")
        if (viewDataBinding!!.llCustomPickup.isEnabled) {
            pickupType(2)
        }
        if (selectedDeliveryTimeSlot != null) {
            viewDataBinding!!.tvDeliveryDate.text = selectedDeliveryTimeSlot!!.name
        } else {
            viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.delivery)
        }
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
        if (voucherApplied) {
            validateVoucher(false)
        } else {
            cartCalculations()
        }
        getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
    }


    /**
     * Recomputes the voucher discount and then recalculates. The voucher minimum is compared with
     * cartTotal from the last calculation. A "price" voucher gives its fixed value, and a
     * "percentage" voucher takes that share of the subtotal, so 10 on 30 gives 3.0. Below the
     * minimum the voucher is dropped.
     */
    private fun validateVoucher(showToast: Boolean) {
        try {
            // Reset each time, so delivery is charged again unless something sets it later.
            freeDelivery = false
            if (appliedVoucher != null) {
                voucherDiscount = 0.0f
                if (appliedVoucher!!.minimum_value <= cartTotal) {
                    if (appliedVoucher!!.offer_mode.equals("price", ignoreCase = true)) {
                        voucherDiscount = appliedVoucher!!.offer_value
                    } else if (appliedVoucher!!.offer_mode.equals(
                            "percentage",
                            ignoreCase = true
                        )
                    ) {
                        voucherDiscount = cartSubtotal * (appliedVoucher!!.offer_value / 100)
                    }
                    // Marked applied for any mode; a mode other than price or percentage leaves
                    // the discount at 0.
                    voucherApplied = true
                    showToast(
                        "Promo code applied successfully", requireActivity()
                    )
                } else {
                    voucherDiscount = 0.0f
                    showToast("Promo code is not applicable", requireActivity())
                    appliedVoucher = null
                    voucherApplied = false
                }
                cartCalculations()
            } else {
                // Without a voucher the applied state and discount are cleared before
                // recalculating.
                voucherApplied = false
                voucherDiscount = 0.0f
                cartCalculations()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same three states as pickupType for the delivery option. State 1 also makes delivery the
     * order type, shows the instructions input and change-location and loads the delivery
     * instructions. State 0 disables the option and hides them.
     */
    private fun deliveryType(state: Int) {


        if (state == 0) {
            viewDataBinding!!.llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal)
            viewDataBinding!!.ivCustomDelivery.setImageResource(R.drawable.icon_delivery)
            viewDataBinding!!.tvCustomDelivery.setTextColor(
                ContextCompat.getColor(
                    requireActivity(), R.color.black
                )
            )
            viewDataBinding!!.tvCustomSubDelivery.visibility = View.VISIBLE
            viewDataBinding!!.llCustomDelivery.isEnabled = false
            viewDataBinding!!.llDeliveryInstructions.visibility = View.GONE
            viewDataBinding!!.tvChangeLocation.visibility = View.GONE
            if ("sample_eatery_one".equals("sample_eatery_two", true)) {
                viewDataBinding!!.llCustomDelivery.visibility = View.GONE
                viewDataBinding!!.llTopCustomDelivery.visibility = View.GONE
            }
        }
        if (state == 1) {
            viewDataBinding!!.llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_selected)
            viewDataBinding!!.ivCustomDelivery.setImageResource(R.drawable.icon_delivery_white)
            viewDataBinding!!.tvCustomDelivery.setTextColor(
                ContextCompat.getColor(
                    requireActivity(), R.color.white
                )
            )
            viewDataBinding!!.tvCustomSubDelivery.visibility = View.GONE
            viewDataBinding!!.tvOrderDateLabel.text = "Delivery date & time"
            viewDataBinding!!.llDeliveryInstructions.visibility = View.VISIBLE
            viewDataBinding!!.etDeliveryInstructions.clearFocus()
            viewDataBinding!!.tvChangeLocation.visibility = View.VISIBLE
            // Set here before fetchCheckoutList, so the instructions result is filtered for
            // delivery.
            orderType = 1
            fetchCheckoutList(1)
            if ("sample_eatery_one".equals("sample_eatery_two", true)) {
                viewDataBinding!!.llCustomDelivery.visibility = View.VISIBLE
                viewDataBinding!!.llTopCustomDelivery.visibility = View.VISIBLE
            }
        }
        if (state == 2) {
            viewDataBinding!!.llCustomDelivery.setBackgroundResource(R.drawable.round_corner_left_radio_normal)
            viewDataBinding!!.ivCustomDelivery.setImageResource(R.drawable.icon_delivery)
            viewDataBinding!!.tvCustomDelivery.setTextColor(
                ContextCompat.getColor(
                    requireActivity(), R.color.black
                )
            )
            viewDataBinding!!.tvCustomSubDelivery.visibility = View.GONE
            viewDataBinding!!.llDeliveryInstructions.visibility = View.GONE
            if ("sample_eatery_one".equals("sample_eatery_two", true)) {
                viewDataBinding!!.llCustomDelivery.visibility = View.VISIBLE
                viewDataBinding!!.llTopCustomDelivery.visibility = View.VISIBLE
            }
        }
        updateTipLayoutVisibility()
    }

    /**
     * Only 1 and 2 map to a type; any other value leaves orderTypeName null and the !! below throws.
     */
    private fun fetchCheckoutList(orderType: Int) {
        var orderTypeName: String? = null
        when (orderType) {
            1 -> {
                orderTypeName = "delivery"
            }

            2 -> {
                orderTypeName = "pickup"
            }
        }

        val restaurantId = Application.RESTAURANT_ID!!

        cartViewModel.executeGetCheckoutList(restaurantId,orderTypeName!!,"1")
    }

    /**
     * Tips exist only for delivery at a restaurant that accepts them. The radio button matching
     * the tip is checked, which fires its listener and recalculates; in every other case the tip
     * is hidden and reset to 0. With no restaurant loaded nothing changes.
     */
    private fun updateTipLayoutVisibility() {
        try {
            restaurant?.let {
                if (orderType == 1 && it.driver_tip) {
                    viewDataBinding!!.llTip.visibility = View.VISIBLE
                    if (cartTip == 0f) {
                        viewDataBinding!!.rbNo.isChecked = true
                    } else if (cartTip == 1f) {
                        viewDataBinding!!.rb1.isChecked = true
                    } else if (cartTip == 2f) {
                        viewDataBinding!!.rb2.isChecked = true
                    } else {
                        // A tip that is not 0, 1 or 2 is a custom tip, restored only when a custom
                        // amount exists.
                        if (customTipAmount > 0) viewDataBinding!!.rbCustom.isChecked = true
                    }

                } else {
                    viewDataBinding!!.llTip.visibility = View.GONE
                    cartTip = 0f
                }

            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Switches to pickup. The delivery option is redrawn as unselected only while it is enabled,
     * so a disabled option keeps its disabled look. The pickup slot chosen earlier or the first
     * free one is shown, the voucher is dropped, and the date is derived from the label again,
     * which starts an offer check.
     */
    override fun llCustomPickupClick() {

        try {
            pickupType(1)
            if (viewDataBinding!!.llCustomDelivery.isEnabled) {
                deliveryType(2)
            }

            if (selectedPickupTimeSlot != null) {
                viewDataBinding!!.tvDeliveryDate.text = selectedPickupTimeSlot!!.name
            } else {
                viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.pickup)
            }

            // Cleared before validateVoucher, which then takes its no-voucher branch and resets
            // the applied state and discount.
            appliedVoucher = null
            CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
            CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
            if (voucherApplied) {
                validateVoucher(false)
            } else {
                cartCalculations()
            }

            getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())

        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Same switch toward delivery; unlike the pickup handler it has no try block, so an exception
     * such as a missing slot list at the !! is not caught here.
     */
    override fun llCustomDeliveryClick() {
        deliveryType(1)
        Log.e("Custome delivery ","Click")
        if (viewDataBinding!!.llCustomPickup.isEnabled) {
            pickupType(2)
        }

        if (selectedDeliveryTimeSlot != null) {
            viewDataBinding!!.tvDeliveryDate.text = selectedDeliveryTimeSlot!!.name
        } else {
            viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.delivery)
        }

        // A voucher may not carry over between delivery and pickup.
        appliedVoucher = null
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
        if (voucherApplied) {
            validateVoucher(false)
        } else {
            cartCalculations()
        }
        getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
    }

    /**
     * The enabled state acts as a guard: it is off for two seconds after the dialog opens, and
     * onResume turns it back on.
     */
    override fun selectAddress() {
        if (viewDataBinding!!.tvChangeLocation.isEnabled) {
            openDeliveryAddressDialog(true)
        }
    }

    /**
     * Opens the slot picker with the slot list for the current type and the current choice. When
     * no slot object exists yet, a new one carrying only the selected name stands for the choice.
     * With orderType 0 nothing opens, and the picked slot returns through "time_slots".
     */
    override fun selectDateClick() {
        var timeSlots: TimeSlots? = null
        var timeSlot: TimeSlot? = null
        try {
            if (orderType == 1) {
                timeSlots = timeSlotsModel!!.delivery
                timeSlot = selectedDeliveryTimeSlot
            } else if (orderType == 2) {
                timeSlots = timeSlotsModel!!.pickup
                timeSlot = selectedPickupTimeSlot
            } else {
                return
            }
            if (timeSlot == null) {
                timeSlot = TimeSlot()
                timeSlot.name = selectedTimeSlot
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
            return
        }
        try {
            findNavController().navigate(
                CartCheckoutDirections.actionCartToTimeslot(
                    Gson().toJson(
                        timeSlots
                    ), Gson().toJson(timeSlot)
                )
            )
        } catch (ex: java.lang.Exception) {
            // navigation failures are ignored
        }
    }

    /**
     * Validation comes first; createOrder may then still wait for an offer check before moving on
     * to payment.
     */
    override fun placeOrderClick() {
        if (isValidOrder()) {
            createOrder()
        }
    }

    /**
     * Closing the split payment resets it to a full payment and recalculates.
     */
    override fun ivCloseSplitClick() {
        cartCalculations()
        viewDataBinding!!.llSplitWalletMethod.visibility = View.GONE
        split = false
        paidFull = true
    }

    /**
     * The same button removes an applied voucher or applies a typed code; the apply request runs
     * on a new thread and its result arrives in the lvApplyVoucherCode observer.
     */
    override fun btnApplyPromocode() {
        if (voucherApplied) {
            voucherApplied = false
            appliedVoucher = null
            validateVoucher(false)
            showToast("Promo code removed", requireActivity())
        } else {
            if (!Validators.isNullOrEmpty(viewDataBinding!!.etPromocode.text.toString())) {
                Thread { applyPromocode() }.start()
            } else {
                showToast("Please enter promo code first", requireActivity())
            }
        }
    }


    /**
     * applying promocode for checking coupon applicable or not
     */
    private fun applyPromocode() {
        // Any order type other than 1 is sent as "pickup". The date is joined without padding, so
        // month 3 and day 7 appear as "3" and "7", unlike the padded dates sent to the offer check
        // and payment.
        val eatingOut = if (orderType == 1) "delivery" else "pickup"
        cartViewModel.executeApplyVoucherCode(
            getViewDataBinding().etPromocode.text.toString(),
            res_id.toString(),
            eatingOut,
            "$delivery_year-$delivery_month-$delivery_date"
        )
    }

    // open the voucher list for the selected order type and date
    override fun voucherListClick() {
        try {
            // Opens only once an order type is chosen, and passes the same unpadded date used for
            // promo codes.
            if (orderType > 0)
                findNavController().navigate(CartCheckoutDirections.actionCartToVoucherList(orderType, "$delivery_year-$delivery_month-$delivery_date"))
        } catch (_: Exception) {
        }
    }

    // go back to menu page for modifying cart items
    override fun editOrderClick() {
        try {
            // Returns to the restaurant's menu; a missing restaurant name or navigation error is
            // dropped by the catch.
            findNavController().navigate(CartCheckoutDirections.actionCartToHome(res_id.toString(), restaurant!!.restaurant_name!!))
        } catch (_: Exception) {
        }

    }

    /**
     * select products from the menu for getting free section
     */
    override fun selectProductsClick() {
        openFreeItemDialog(false)
    }

    private fun openFreeItemDialog(isShowScreen: Boolean) {
        // The sheet gets the products already chosen when a price offer was applied, or the
        // eligible offers from the offer check otherwise.
        val buyIds = if (appliedPriceOffer != null) {
            Gson().toJson(appliedPriceOffer!!.products)
        } else {
            Gson().toJson(offerCheckOrder!!.eligible_offers)
        }

        // appliedPriceOffer is dereferenced here, so without an applied price offer the exception
        // is printed and the sheet does not open.
        try {
            findNavController().navigate(CartCheckoutDirections.actionCartToFreeItem(Gson().toJson(appliedPriceOffer!!), buyIds.toString(), isShowScreen))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * select payment method for order process
     */
    private  fun selectPaymentMethod() {
        // Builds every field the payment screen needs as a Bundle: restaurant and customer
        // details, destination, type, time, instructions, date, offer, voucher, rewards, charity,
        // cart lines, surcharges and totals. Any exception is printed and no navigation takes
        // place.
        try {
            val carts = ArrayList<Cart>()
            var creator: Bundle
            creator = Bundle()
            creator.putString("restaurant", Gson().toJson(restaurant!!.business))
            creator.putString("restaurant_payment_methods", Gson().toJson(restaurant!!.payment_methods))
            creator.putBoolean("dineIn", false)
            creator.putString("wallet_payment", restaurant!!.wallet_payment)
            creator.putString("dinein_wallet_payment", restaurant!!.dinein_wallet_payment)
            creator.putString("customer_id", loggedInUser!!.id.toString())
            creator.putString("restaurant_id", res_id.toString())
            creator.putString("customer_email", loggedInUser!!.username)
            creator.putString("customer_phone", loggedInUser!!.phone_number)
            creator.putString("customer_name", loggedInUser!!.first_name + " " + loggedInUser!!.last_name)
            creator.putString("source_latitude", restaurant!!.sourcelatitude)
            creator.putString("source_longitude", restaurant!!.sourcelongitude)

            // Destination fields are left empty only without an address on a non-delivery order; a
            // pickup order with a known address still sends it.
            if (deliverableAddress == null && orderType != 1) {
                // not a delivery order and no address selected
                creator.putString("destination_latitude", "")
                creator.putString("destination_longitude", "")
                creator.putString("flat_no", "")
                creator.putString("address", "")
            } else {
                creator.putString("destination_latitude", deliverableAddress!!.latitude)
                creator.putString("destination_longitude", deliverableAddress!!.longitude)
                creator.putString("flat_no", deliverableAddress!!.flat_no)
                creator.putString("address", deliverableAddress!!.address + "," + deliverableAddress!!.zipcode)
            }

            if (orderType == 1) {
                creator.putString("order_type", "delivery")
                creator.putString("delivery_charge", cartDeliveryFee.toString())
                creator.putString("driver_tip", cartTip.toString())
                creator.putString("delivery_instruction", getViewDataBinding().etDeliveryInstructions.text.toString())
            } else if (orderType == 2) {
                creator.putString("order_type", "pickup")
                creator.putString("delivery_charge", "")
                creator.putString("driver_tip", "")
                creator.putString("delivery_instruction", "")
            }

            // "asap" sends "now" with the current time; otherwise selectedTime is read as 24-hour
            // time and sent in 12-hour US form, so "18:30" becomes "06:30 PM". If parsing fails,
            // "delivery_time" is left out of the bundle.
            if (selectedTime.equals("asap", ignoreCase = true)) {
                creator.putString("assoonas", "now")
                creator.putString("delivery_time", CommonFunctions.formatMiliWithCaps(System.currentTimeMillis(), "hh:mm a"))
            } else {
                creator.putString("assoonas", "later")
                val sdf = SimpleDateFormat("HH:mm")
                try {
                    val parsedDate = sdf.parse(selectedTime)
                    creator.putString("delivery_time", SimpleDateFormat("hh:mm a", Locale.US).format(parsedDate))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            // Each ticked instruction is followed by ", ", so "Leave at door" becomes "Leave at
            // door, ".
            val deliveryInstruction = StringBuilder()
            if (selectedDeliveryInstructions.size > 0) {
                for (itemList in selectedDeliveryInstructions) {
                    if (itemList.isSelected) {
                        deliveryInstruction.append(itemList.message)
                        deliveryInstruction.append(", ")
                    }
                }
            }
            // The typed order note comes first: "No onions" with the instruction above gives "No
            // onions, Leave at door, ".
            if (getViewDataBinding().etOrderInstruction.text.toString().isEmpty()) {
                creator.putString("order_description", deliveryInstruction.toString())
            } else {
                creator.putString("order_description", getViewDataBinding().etOrderInstruction.text.toString() + ", " + deliveryInstruction)
            }

            // Year first with month and day padded, matching the offer check format.
            creator.putString("delivery_date", String.format("%02d-%02d-%d", delivery_year, delivery_month, delivery_date))
            if (offerApplied) {
                creator.putString("offer_amount", Application.format(cartOffer))
                creator.putString("offer_percentage", Application.format(offerPercentage))
            } else {
                creator.putString("offer_amount", "0")
                creator.putString("offer_percentage", "0")
            }
            creator.putString("day_offer", "")
            creator.putString("tax_percentage", "0")
            creator.putString("tax_amount", "0")
            creator.putString("service_charge", Application.format(cartServiceFee))
            // A percentage voucher also sends its rate; a price voucher sends 0 as the percentage.
            if (voucherApplied) {
                creator.putString("voucher_code", appliedVoucher!!.voucher_code)
                creator.putString("voucher_amount", voucherDiscount.toString())
                creator.putString("voucher_percentage", if (appliedVoucher!!.offer_mode.equals("percentage", ignoreCase = true)) appliedVoucher!!.offer_value.toString() else "0")
            } else {
                creator.putString("voucher_code", "")
                creator.putString("voucher_amount", "0.0")
                creator.putString("voucher_percentage", "0.0")
            }

            creator.putString("order_sub_total", Application.format(cartSubtotal))
            creator.putString("paid_full", if (paidFull) "Yes" else "No")
            if (split) {
                creator.putString("split_payment", "Yes")
            } else {
                creator.putString("split_payment", "No")
            }

            creator.putString("order_point", Application.format(offerCheckOrder!!.order_point))
            // Reward fields are sent only while redeem is checked and a rewards record exists;
            // otherwise "reward_used" is "N" with blank values.
            if (getViewDataBinding().cbRedeem.isChecked && appliedRewards != null) {
                creator.putString("spent_point", appliedRewards!!.reward_point.toString())
                creator.putString("reward_offer", cartRewardDiscount.toString())
                creator.putString("reward_offer_percentage", appliedRewards!!.reward_percentage.toString())
                creator.putString("reward_used", "Y")
            } else {
                creator.putString("reward_used", "N")
                creator.putString("spent_point", "")
                creator.putString("reward_offer", "")
                creator.putString("reward_offer_percentage", "")
            }

            creator.putString("failed_reason", "")
            creator.putString("status", "Pending")
            creator.putString("type", "Android")
            creator.putString("preparation", "")
            creator.putString("dont_bell", "0")
            creator.putString("dont_cutlery", "0")
            creator.putString("is_favourite", "0")

            //Charity
            if (getViewDataBinding().cbCharity.isChecked) {
                // With charity checked, the grand total is sent without it and the charity amount
                // separately: 24.75 with 0.50 charity sends 24.25 and 0.50.
                creator.putString("charity_message", getViewDataBinding().cbCharity.text.toString())
                creator.putString("charity_amount", Application.format(cartCharity))
                creator.putString("order_grand_total", Application.format(getCartTotal() - cartCharity))
            } else {
                creator.putString("order_grand_total", Application.format(getCartTotal()))
                creator.putString("charity_message", "")
                creator.putString("charity_amount", "0")
            }

            // The card and PayPal minimums go along so the payment screen can compare them with
            // the total.
            creator.putFloat("paypal_minimum_order", restaurant!!.paypal_minimum_order)
            creator.putFloat("card_minimum_order", restaurant!!.card_minimum_order)
            carts.clear()
            if (feed.size > 0) {
                for (item in feed) {
                    if (item is CartItem) {
                        val cart = Cart()
                        // Free "Offer" lines are CartItem objects too, so they are sent here with
                        // their zero price.
                        cart.setRestaurant_id(item.restaurantId.toString())
                        cart.setMenu_id(item.id.toString())
                        cart.setMenu_name(item.name)
                        cart.setMenu_price(item.price.toString())
                        cart.setTotal_price(item.totalPrice.toString())
                        cart.setQuantity(item.quantity.toString())
                        cart.setMenu_description(item.menu_size)
                        // Subaddons are joined as the add-on names, a comma, then the sub add-on
                        // names. If there are no sub add-on names, the add-on names are used
                        // alone, and failing that the empty sub add-on value is passed through.
                        if (!Validators.isNullOrEmpty(item.subaddons_name)) {
                            val concat = StringBuilder()
                            if (!Validators.isNullOrEmpty(item.addons_name)) {
                                concat.append(item.addons_name)
                                concat.append(",")
                            }
                            concat.append(item.subaddons_name)
                            cart.setSubaddons_name(concat.toString())
                        } else {
                            if (!Validators.isNullOrEmpty(item.addons_name)) {
                                cart.setSubaddons_name(item.addons_name)
                            } else {
                                cart.setSubaddons_name(item.subaddons_name)
                            }
                        }
                        carts.add(cart)
                    }
                }
            }

            creator.putString("carts", Gson().toJson(carts))
            // The surcharge list and its sum are sent next to "order_total", which includes the
            // surcharges.
            creator.putString("surcharges", Gson().toJson(surchargesItems))
            creator.putFloat("surcharge_amount", cartSurcharges)
            creator.putFloat("order_total", getCartTotal())

            Log.e("Sent_restuarnt::", creator.toString())
            try {
                // Navigation is posted to the UI thread because this method can be reached from
                // the offer check path.
                requireActivity().runOnUiThread {
                    findNavController().navigate(CartCheckoutDirections.actionCartToPayment(creator))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the payment screen when the offer check is loaded,
     * otherwise validates the order and fetches the offer check first
     */
    internal fun createOrder() {
        try {
            if (offerCheckOrder != null) {
                selectPaymentMethod()
            } else if (isValidOrder()) {
                // The lvOfferCheck observer sees this flag once the response arrives and calls
                // createOrder again, which then finds offerCheckOrder set.
                sendToPayment = true
                getOfferCheck()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * disables the button and enables it again after 2 seconds to avoid multiple clicks
     */
    private fun disableButton() {
        getViewDataBinding().llPlaceOrder.isEnabled = false
        // Tied to the fragment's lifecycleScope, so the re-enable is cancelled if the fragment is
        // destroyed first.
        lifecycleScope.launch {
            delay(2000)
            getViewDataBinding().llPlaceOrder.isEnabled = true
        }
    }

    // Registers the cart address and free-item receivers while the screen is resumed
    // and unregisters them again when it pauses.

    override fun onResume() {
        super.onResume()
        // The change-location button is enabled again on each resume, for example after returning
        // from the address dialog.
        viewDataBinding?.tvChangeLocation?.isEnabled = true
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                it,
                IntentFilter("cart_address")
            )
        }
        // Stays null until getDialogResults has run, in which case nothing is registered for
        // free-item broadcasts.
        freeItembroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                it,
                IntentFilter("free_item_data")
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Both receivers are removed on pause, so broadcasts sent while another screen is in front
        // are not delivered here.
        freeItembroadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                it
            )
        }
        broadcastReceiver?.let {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
