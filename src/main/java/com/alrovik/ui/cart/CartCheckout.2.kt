package com.alrovik.ui.cart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Cart
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators
import com.alrovik.utils.toNonNullString

import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {
    private var sendToPayment: Boolean? = false
    /**
     * All three fields stay 0 until a time slot result sets them.
     */
    private var delivery_month = 0
    private var delivery_date = 0
    private var delivery_year = 0
    private var pickupTimeSlot: String? = null
    private var deliveryTimeSlot: String? = null
    private var selectedDeliveryTimeSlot: TimeSlot? = null
    private var selectedPickupTimeSlot: TimeSlot? = null
    private var selectedTimeSlot: String? = null
    private var freeItembroadcastReceiver: BroadcastReceiver? = null
    private var restaurant: BusinessRestaurant? = null
    private var cartItems = ArrayList<CartItem>()

    private fun getDialogResults() {
        // These listeners are bound to viewLifecycleOwner, so they are removed when the view is
        // destroyed and cannot touch a stale binding.
        requireActivity().supportFragmentManager
            .setFragmentResultListener("res_close", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val goBack = bundle.getBoolean("shouldGoBack")
                if (goBack) requireActivity().onBackPressed()
            }
        requireActivity().supportFragmentManager
            .setFragmentResultListener("time_slots", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val timeSlot = Gson().fromJson(bundle.getString("data")
                    .toString(), TimeSlot::class.java)
                viewDataBinding!!.tvDeliveryDate.text = timeSlot.name
                // orderType 1 is delivery and 2 is pickup, matching the mapping used in
                // generateOfferCheckParams. Each type keeps its own chosen slot, and
                // selectedTimeSlot follows whichever type is active.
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
                delivery_date = calendar[Calendar.DAY_OF_MONTH]
                // Calendar.MONTH is zero-based (January is 0), so 1 is added to get a human month
                // number 1 to 12.
                delivery_month = calendar[Calendar.MONTH] + 1
                delivery_year = calendar[Calendar.YEAR]
                // The flag is reset before the offer check and totals are recomputed for the new
                // slot.
                sendToPayment = false
                // getOfferCheck reads delivery_date, delivery_month and delivery_year, so it must
                // run after they are set above.
                getOfferCheck()
                cartCalculations()
                getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
            }
        requireActivity().supportFragmentManager
            .setFragmentResultListener("menu_item_add", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                requireActivity().runOnUiThread { updateCartAdapterAndAmount() }
            }
        requireActivity().supportFragmentManager
            .setFragmentResultListener("multiple_price_offer", viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
                val orderCheckOrder = Gson().fromJson(bundle.getString("multiplePriceOffer"),
                    OfferCheckOrder::class.java)
                val shouldNavigate = bundle.getBoolean("navigate")
                addFreeItems(orderCheckOrder, shouldNavigate)
            }
        requireActivity().supportFragmentManager.setFragmentResultListener("restaurant_voucher",
            viewLifecycleOwner) { requestKey: String, bundle: Bundle ->
            val restaurantVoucher = Gson().fromJson(bundle.getString("restaurantVoucher"),
                RestaurantVoucher::class.java)
            viewDataBinding!!.etPromocode.setText(restaurantVoucher.voucher_code)
            val shouldApplyVoucher = bundle.getBoolean("callApi")
            // The code is always shown in the field, but it is only applied when "callApi" is
            // true.
            if (shouldApplyVoucher) applyPromocode()
        }
        freeItembroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val orderCheckOrder = Gson().fromJson(intent.getStringExtra("multiplePriceOffer"),
                    OfferCheckOrder::class.java)
                Log.e("freeItemB:",
                    intent.getBooleanExtra("from_freeitem", false).toString() + "")
                // This mirrors the "multiple_price_offer" listener, with "navigate" defaulting to
                // false when the extra is absent.
                addFreeItems(orderCheckOrder, intent.getBooleanExtra("navigate", false))
            }
        }
    }

    private fun setUpCartArray() {
        // CartArraylist is shared static state, so it is emptied first. Without this, each offer
        // check would append the cart again and send duplicated items.
        CartArraylist.clear()
        for (cartItem in cartItems) {
            val cart = Cart()
            // If both names are present, the result is "addons,subaddons". If only addons_name is
            // present, it is used alone. Otherwise subaddons_name is copied as it is, which may be
            // null or empty.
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
     * Any exception, for example a null user or restaurant field hit by "!!", is caught here and
     * null is returned instead of a map. That null is then passed straight to executeOfferCheck.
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
            // An empty or null first_user value is sent as "Yes".
            orderCheckParams["first_user"] =
                if (loggedInUser?.first_user.toNonNullString() != "") loggedInUser!!.first_user.toNonNullString() else "Yes"
            orderCheckParams["destination_latitude"] = ""
            orderCheckParams["destination_longitude"] = ""
            orderCheckParams["flat_no"] = ""
            orderCheckParams["address"] = ""
            // An orderType other than 1 or 2 leaves "order_type" out of the map entirely.
            when (orderType) {
                1 -> orderCheckParams["order_type"] = "delivery"
                2 -> orderCheckParams["order_type"] = "pickup"
            }
            orderCheckParams["delivery_charge"] = ""
            orderCheckParams["driver_tip"] = ""
            orderCheckParams["delivery_instruction"] = ""
            orderCheckParams["assoonas"] = ""
            // This is the current clock time in 12-hour form, such as "07:45 PM". It is not the
            // time of the selected slot.
            orderCheckParams["delivery_time"] =
                CommonFunctions.formatMili(System.currentTimeMillis(), "hh:mm a")!!
            orderCheckParams["order_description"] = ""
            // The format is year-month-day, with month and day padded to two digits. For example,
            // year Y, month 3 and day 7 give "Y-03-07". Before any slot is picked, all three
            // fields are 0, which gives "0-00-00".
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
            // The JSON is taken after setUpCartArray has rebuilt the list, so it reflects the
            // current cartItems.
            orderCheckParams["carts"] = gson.toJson(CartArraylist)
            return orderCheckParams
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Any exception from the view model call is swallowed, so a failed check leaves the screen
     * unchanged.
     */
    private fun getOfferCheck() {
        try {
            cartViewModel.executeOfferCheck(generateOfferCheckParams())
        } catch (e: Exception) {
        }
    }

    /**
     * These values live on the class, not the instance, so they are shared by every CartCheckout
     * and survive fragment recreation.
     */
    companion object {
        private var res_id = -1
        @JvmField
        var loggedInUser: UserDetails? = null
        private val CartArraylist = ArrayList<Cart>()
        private var orderType = 0
        private var cartSubtotal = 0f
    }
}
