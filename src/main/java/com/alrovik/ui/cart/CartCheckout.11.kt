package com.alrovik.ui.cart

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.TimeSlot
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.TimeSlots
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Date

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {

    /**
     * Selects collection. The delivery button is reset to "not selected" only when it is enabled,
     * so a disabled delivery option keeps its disabled look.
     */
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
        // Switching to collection drops any applied voucher, so the validateVoucher call below
        // takes its null branch and clears the discount.
        appliedVoucher = null
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPromocode)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etDeliveryInstructions)
        if (voucherApplied) {
            validateVoucher(false)
        } else {
            cartCalculations()
        }
        // Runs after the label is set, because the delivery date and time are parsed back out of
        // that text.
        getSelectedDateAndTime(viewDataBinding!!.tvDeliveryDate.text.toString())
    }

    /**
     * Shared across all instances of this fragment, so values survive a new instance and are seen
     * by any other.
     */
    companion object {
        var cartSubtotal = 0f
        var orderType = 0
    }

    private var cartTotal = 0f
    private var appliedVoucher: RestaurantVoucher? = null
    private var voucherDiscount = 0f
    private var voucherApplied = false
    private var freeDelivery = false
    private var sendToPayment: Boolean? = false
    private var delivery_date = 0
    private var delivery_month = 0
    private var delivery_year = 0
    private var today_day = 0
    private var today_month = 0
    private var today_year = 0
    private var selectedTime: String? = null
    /**
     * Parses the label produced by getFirstSlot or a slot name: "ASAP", "Today: <time>",
     * "Tomorrow: <time>" or any other text, which is taken as two days ahead. The time is the
     * second space-separated word, so a label without a space would throw in those branches.
     */
    private fun getSelectedDateAndTime(s: String) {
        val st: CharSequence = s
        val arr = st.split(" ".toRegex())
            .toTypedArray()
        val cal: Calendar = Calendar.getInstance()
        if (s.equals("asap", ignoreCase = true)) {
            // The asap branch builds the date from today_* fields, adding one to today_month as
            // Calendar months are zero-based; the other branches read a fresh Calendar instead.
            delivery_month = today_month + 1
            delivery_year = today_year
            delivery_date = today_day
            selectedTime = "asap"
        } else if (st.contains("Today")) {
            delivery_date = cal.get(Calendar.DATE)
            delivery_month = cal.get(Calendar.MONTH) + 1
            delivery_year = cal.get(Calendar.YEAR)
            selectedTime = arr[1]
        } else if (st.contains("Tomorrow")) {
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
        // Resets sendToPayment so the offer check below does not move on to payment by itself.
        sendToPayment = false
        getOfferCheck()
    }

    private fun getFirstSlot(timeSlots: TimeSlots?): String {
        if (timeSlots != null) {
            if (!Validators.isNullOrEmpty(timeSlots.today)) {
                val arr = timeSlots.today!!.split(",").toTypedArray()
                if (arr.isNotEmpty()) {
                    for (time24 in arr) {
                        // Each slot is parsed as today's date plus the slot text in "hh:mm a"
                        // form, so a slot that fails to parse gives null and is skipped.
                        val slotTimeDate = CommonFunctions.convertStringDateToDate(
                            "${CommonFunctions.formatMiliWithCaps(System.currentTimeMillis(), "dd-MM-yyyy")} $time24",
                            "dd-MM-yyyy hh:mm a"
                        )
                        val todayTimeDate = Date()
                        // The first slot already earlier than now turns the whole choice into ASAP
                        // and returns at once; later slots are not examined.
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
                            // orderType is read here, so it must be set before this call;
                            // pickupType(1) sets it to 2 before getFirstSlot runs for collection.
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
                // Reached when no today slot is already past, so the first slot (arr[0]) is
                // chosen; split() on a non-empty string always yields at least one element, so
                // arr[0] exists here.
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
                    // Slots beyond tomorrow are labelled with the numeric date, day first, e.g.
                    // "7/3/2025: 14:30"-style text of the form day/month/year, not a word prefix.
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
        // Returned when there is no slot list or every list is empty; getSelectedDateAndTime then
        // treats "Closed" like the day-after-tomorrow branch.
        return "Closed"
    }

    private var selectedTimeSlot: String? = null
    private var timeSlotsModel: TimeSlotResponce? = null
    private var pickupTimeSlot: String? = null
    private var deliveryTimeSlot: String? = null
    private var selectedPickupTimeSlot: TimeSlot? = null
    private var selectedDeliveryTimeSlot: TimeSlot? = null

    // state: 0 = disabled, 1 = selected, 2 = not selected
    @SuppressLint("SetTextI18n")
    private fun pickupType(state: Int) {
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
                // Setting orderType before fetchCheckoutList keeps the shared companion value
                // consistent with the list being fetched.
                orderType = 2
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


    /**
     * Selects delivery; unlike collection, the applied voucher is kept and revalidated against the
     * current total.
     */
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
     * Recomputes the discount from scratch on every call; freeDelivery and the discount start
     * cleared, and cartCalculations always runs afterwards unless an exception is thrown.
     */
    private fun validateVoucher(showToast: Boolean) {
        try {
            freeDelivery = false
            if (appliedVoucher != null) {
                voucherDiscount = 0.0f
                // The minimum is checked against cartTotal, while a percentage discount is taken
                // from cartSubtotal.
                if (appliedVoucher!!.minimum_value <= cartTotal) {
                    if (appliedVoucher!!.offer_mode.equals("price", ignoreCase = true)) {
                        voucherDiscount = appliedVoucher!!.offer_value
                    } else if (appliedVoucher!!.offer_mode.equals(
                            "percentage",
                            ignoreCase = true
                        )
                    ) {
                        // offer_value is a percent, e.g. 10 on a subtotal of 25.0 gives 2.5.
                        voucherDiscount = cartSubtotal * (appliedVoucher!!.offer_value / 100)
                    }
                    voucherApplied = true
                    showToast(
                        "Promo code applied successfully", requireActivity()
                    )
                } else {
                    // A voucher whose minimum is not met is removed entirely, so a later higher
                    // total will not reapply it.
                    voucherDiscount = 0.0f
                    showToast("Promo code is not applicable", requireActivity())
                    appliedVoucher = null
                    voucherApplied = false
                }
                cartCalculations()
            } else {
                voucherApplied = false
                voucherDiscount = 0.0f
                cartCalculations()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
