package com.alrovik.ui.cart

import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.TimeSlots
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {


    /**
     * Kept in the companion object, so the selected order type is shared by every instance of this
     * fragment and survives its recreation; 0 means none chosen, 1 delivery, 2 pickup.
     */
    companion object {
        private var orderType = 0
    }

    private var cartTip = 0f
    private var customTipAmount = 0f


    private var split = false
    private var voucherApplied = false
    private var paidFull = true

    private var timeSlotsModel: TimeSlotResponce? = null
    private var selectedDeliveryTimeSlot: TimeSlot? = null
    private var selectedPickupTimeSlot: TimeSlot? = null


    private var selectedTimeSlot: String? = null

    var restaurant: BusinessRestaurant? = null
    var appliedVoucher: RestaurantVoucher? = null

    /**
     * State 0 resets the delivery option to unselected and disables it, 1 selects delivery and
     * fetches its checkout list, 2 deselects delivery after pickup was chosen. Other values only
     * refresh the tip layout.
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
            // The two literals differ, so this comparison is always false and the block never
            // runs.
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
            // Set before fetching and before updateTipLayoutVisibility, which reads orderType to
            // decide whether tips are shown.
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
     * Only 1 and 2 map to a type; any other value leaves orderType1 null and the !! below throws.
     */
    private fun fetchCheckoutList(orderType: Int) {
        var orderType1: String? = null
        when (orderType) {
            1 -> {
                orderType1 = "delivery"
            }

            2 -> {
                orderType1 = "pickup"
            }
        }

        // Throws if RESTAURANT_ID has not been set yet.
        val restaurantId = Application.RESTAURANT_ID!!

        cartViewModel.executeGetCheckoutList(restaurantId,orderType1!!,"1")
    }

    /**
     * Tips are shown only for delivery when the restaurant allows driver tips; otherwise the tip
     * is cleared to 0 so it cannot stay in the total after switching to pickup.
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

    override fun llCustomPickupClick() {

        try {
            pickupType(1)
            // The delivery option is only deselected when it is enabled, which state 0 turns off.
            if (viewDataBinding!!.llCustomDelivery.isEnabled) {
                deliveryType(2)
            }

            if (selectedPickupTimeSlot != null) {
                viewDataBinding!!.tvDeliveryDate.text = selectedPickupTimeSlot!!.name
            } else {
                // With no slot chosen yet, the first pickup slot is shown; throws into the catch
                // below if slots were not loaded.
                viewDataBinding!!.tvDeliveryDate.text = getFirstSlot(timeSlotsModel!!.pickup)
            }

            // A voucher may not carry over between delivery and pickup, so it is dropped before
            // totals are recomputed.
            appliedVoucher = null
            CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
            CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
            // When a voucher was applied it is revalidated, which recomputes totals; otherwise
            // totals are recomputed directly.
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

    override fun llCustomDeliveryClick() {
        deliveryType(1)
        Log.e("Custome delivery ","Click")
        if (viewDataBinding!!.llCustomPickup.isEnabled) {
            pickupType(2)
        }

        if (selectedDeliveryTimeSlot != null) {
            viewDataBinding!!.tvDeliveryDate.text = selectedDeliveryTimeSlot!!.name
        } else {
            // Unlike the pickup handler, this has no try/catch, so a null timeSlotsModel crashes
            // here.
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

    override fun selectAddress() {
        if (viewDataBinding!!.tvChangeLocation.isEnabled) {
            openDeliveryAddressDialog(true)
        }
    }

    /**
     * Passes the slots for the current order type and the selected slot to the time slot screen as
     * JSON. Without a chosen slot, a placeholder named after selectedTimeSlot is sent; with no
     * order type chosen nothing opens.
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

    override fun placeOrderClick() {
        if (isValidOrder()) {
            createOrder()
        }
    }

    /**
     * Closing the split panel reverts to paying the full amount from one method.
     */
    override fun ivCloseSplitClick() {
        cartCalculations()
        viewDataBinding!!.llSplitWalletMethod.visibility = View.GONE
        split = false
        paidFull = true
    }

    /**
     * The same button toggles: when a voucher is applied it removes it and revalidates; otherwise
     * it applies the entered code on a background thread.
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


}
