package com.alrovik.ui.cart

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.adapter.DefaultInstructionsAdapter
import com.alrovik.data.adapter.SurchargesAdapter
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Cart
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.Menu
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.UploadCartItems
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.interfaces.MoneyTextWatcher
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {
    // Receives a newly chosen delivery address and applies it to the checkout
    private var broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The address arrives as a JSON string under the "address" extra and becomes both the
            // deliverable address and the default address, and it is also persisted as the current
            // address.
            deliverableAddress = Gson().fromJson(intent.getStringExtra("address").toString(), Address::class.java)
            myPreferences.saveCurrentAddress(deliverableAddress)
            defaultAddress = deliverableAddress
            // The flag passed to updateAddress is the inverse of "cancellable": a missing extra
            // counts as not cancellable, so updateAddress(true) runs.
            if (!intent.getBooleanExtra("cancellable", false)) {
                updateAddress(true)
            } else {
                updateAddress(false)
            }
        }
    }

    /**
     * These fields live on the companion object, so they are shared by every CartCheckout instance
     * and outlive a recreated fragment. Anything that must start fresh per checkout has to be
     * reset explicitly.
     */
    companion object {
        internal var offerApplied = false
        private lateinit var offerCheckOrder: OfferCheckOrder
        internal var priceOffer: OfferCheckOrder? = null
        private var multiplPriceOfferApplicable = false
        private var moveToNext = false
        internal lateinit var appliedPriceOffer: OfferCheckOrder
        private var offerPercentage = 0f
        private var offerAmount = 0f
        private var flatOfferMode = false
        private var cartSubtotal = 0f
        private var cartOffer = 0f
        private var orderType: Int = 0
        internal var loggedInUser: UserDetails? = null
        internal var cartItemArrayList = ArrayList<UploadCartItems>()
        private val CartArraylist: ArrayList<Cart> = ArrayList()
        internal val feed = ArrayList<Any>()
        internal val freeItems = ArrayList<CartItem>()
        /**
         * -1 means the restaurant id has not been read from the cart table yet. The loading
         * runnable treats both -1 and 0 as unknown and keeps the loading view visible.
         */
        internal var res_id = -1;

    }

    private val cartViewModel: CartViewModel by viewModels()
    var selectedTimeSlot: String? = null;
    var pickupTimeSlot: String? = null;
    var deliveryTimeSlot: String? = null
    private var paymentMethod: PaymentMethod? = null

    private var defaultAddress: Address? = null
    internal var cartBasketItemsAdapter: CartBasketItemsAdapter? = null

    private var cartDeliveryFee: Float = 0f
    private var cartSurcharges: Float = 0f
    private var cartTip: Float = 0f
    private var cartCharity: Float = 0f
    private var cartServiceFee: Float = 0f
    private var cartDiscount: Float = 0f
    private var cartRewardDiscount: Float = 0f
    private var cartRedeem: Float = 0f
    private var cartTotal: Float = 0f
    private var cartSummary: CartSummary? = null

    var sendToPayment: Boolean? = false
    var calendar = Calendar.getInstance()
    private var today_day = 0;
    private var today_month = 0;
    private var today_year = 0
    private var delivery_date = 0
    private var delivery_month = 0
    private var delivery_year = 0

    private var timeSlotsModel: TimeSlotResponce? = null
    private var restaurant: BusinessRestaurant? = null
    private var selectedPickupTimeSlot: TimeSlot? = null
    private var selectedDeliveryTimeSlot: TimeSlot? = null
    private var selectedTime: String? = null
    private var paidFull = true
    private var checkout_list = ArrayList<DefaultInstructions>()
    private val restaurant_menu = ArrayList<Menu>()
    private var defaultInstructions = ArrayList<DefaultInstructions>()
    private val selectedDeliveryInstructions = ArrayList<DefaultInstructions>()
    private var cartItems: ArrayList<CartItem> = ArrayList()
    private val suggestedMenuItems = ArrayList<Menu>()
    private var deliverableAddress: Address? = null
    private var defaultPostcode: Postcode? = null
    internal var isSuggestionInProgress = false
    private var isRewardsLoading = false
    private var freeDelivery = false
    private var freeItembroadcastReceiver: BroadcastReceiver? = null

    private var voucherDiscount: Float = 0f
    private var split: Boolean = false
    private var customTipAmount: Float = 0f
    private var voucherApplied: Boolean = false

    private var multiplePriceOfferApplied: Boolean = false

    private var appliedVoucher: RestaurantVoucher? = null
    private var appliedRewards: Rewards? = null
    private var flatOfferMode = false

    /**
     * Each access re-attaches this fragment as the navigator, so callbacks always reach the
     * current instance.
     */
    override val viewModel: CartViewModel
        get() {
            cartViewModel.setNavigator(this)
            return cartViewModel
        }

    private var firstTime = true

    var mapFragment: SupportMapFragment? = null
    private var markerOptions: MarkerOptions? = null
    private var m: Marker? = null
    private var userMap: GoogleMap? = null
    private var defaultInstructionsAdapter: DefaultInstructionsAdapter? = null
    private var surchargesItems: ArrayList<Surcharges> = ArrayList()
    private var surchangesAdapter: SurchargesAdapter? = null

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

        // Navigating to login does not stop setup. The rest of this method still runs with a null
        // user, which is why later code falls back to "User".
        if (loggedInUser == null) {
            try {
                findNavController().navigate(CartCheckoutDirections.actionCartToLogin())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        // The cart DAO is queried off the main thread. res_id is written from this background
        // thread and read later by the runnable, so it is not guaranteed to be set when setup
        // continues below.
        Thread {
            res_id = Application.appDatabase!!.cartDao()!!.getRestaurantId()
        }.start()

        firstMethod()
        setListeneres()

        // Slot selections and order type are reset before manageViewsAndAdapters, so the views are
        // built from an empty selection and order type 0.
        selectedTimeSlot = ""
        pickupTimeSlot = ""
        deliveryTimeSlot = ""
        orderType = 0
        manageViewsAndAdapters()

        getDialogResults()
        setListeners()
        updateUserName()
        // This sets the same greeting as updateUserName, using the "User" fallback when no user or
        // first name is present.
        viewDataBinding!!.tvUserName.setText("Hi, " + (loggedInUser?.first_name ?: "User"))

        viewDataBinding!!.llPaymentMethod.setEnabled(true)

    }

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


    private fun setListeners() {
        // Every tip change ends in cartCalculations. For rbEdit the dialog is only shown here, so
        // the recalculation runs with the previous cartTip until the dialog is confirmed.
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
                R.id.rbCustom -> {
                    cartTip = customTipAmount
                }
                R.id.rbEdit -> showEditTip()
            }
            cartCalculations()
        }
        viewDataBinding!!.cbCharity.setOnCheckedChangeListener { compoundButton, isChecked ->
            cartCharity = if (isChecked)
                myPreferences.getSiteSettings()!!.getCharity_amount()
            else 0.0F
            cartCalculations()
        }
    }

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
        // A saved custom tip pre-fills the field, and the cursor moves to the end so that editing
        // continues after the existing text.
        if (customTipAmount > 0) {
            etFundAmount.setText(Application.format(customTipAmount))
            etFundAmount.setSelection(etFundAmount.getText().toString().length)
        }
        tvConfirm.setOnClickListener {
            // Grouping commas added by MoneyTextWatcher are stripped before parsing, so "1,250.50"
            // becomes 1250.5.
            val amount = etFundAmount.getText().toString().replace(",", "")
            // The length test short-circuits before toFloat, so an empty field shows the toast
            // instead of being parsed.
            if (etFundAmount.getText().toString().length <= 0 || amount.toFloat() <= 0) {
                showToast("Please enter valid amount", requireActivity())
            } else {
                CommonFunctions.hideKeyboard(requireActivity(), etFundAmount)
                customTipAmount = amount.toFloat()
                cartTip = customTipAmount
                viewDataBinding!!.rbCustom.text = Application.currencySymbol + Application.format(customTipAmount)
                // Checking rbCustom fires the radio group listener, which sets cartTip to
                // customTipAmount again and recalculates the cart.
                viewDataBinding!!.rbCustom.isChecked = true
                viewDataBinding!!.rbCustom.visibility = View.VISIBLE
                dialog.dismiss()
            }
        }
        // Cancel re-checks the radio button that matches the current tip, because choosing rbEdit
        // left that option selected. If no branch matches, the selection stays as it is.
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
        // The dialog cannot be dismissed by back press or outside touch, so Cancel is the only
        // path that restores the tip selection.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Handler() binds to the looper of the thread that creates the fragment, which is the main
     * thread, so posted runnables can touch views.
     */
    var handler: Handler = Handler()

    // Shows the checkout content once a user is logged in and the cart's restaurant is known
    var runnable: Runnable = Runnable {
        // Content is revealed only when both a user is logged in and res_id holds a real
        // restaurant id. Otherwise the loading layout stays visible.
        if (loggedInUser != null) {
            if (res_id != 0 && res_id != -1) {
                viewDataBinding!!.llLoading.visibility = View.GONE
                viewDataBinding!!.llData.visibility = View.VISIBLE
            }
        }
    }

}
