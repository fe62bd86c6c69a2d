package com.alrovik.ui.cart

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Header
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.TimeSlots
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CartCheckout : Hilt_CartCheckout<FragmentCartCheckoutBinding, CartViewModel>(),
    CartNavigator {
    private var cartTip = 0.0f

    companion object {
        internal var appliedPriceOffer: OfferCheckOrder? = null
        internal var res_id: Int = -1
        private var cartSubtotal = 0.0f
        private var moveToNext = false
        internal val feed: ArrayList<Any> = ArrayList()
        private var multiplPriceOfferApplicable = false
        private  var orderType=0
    }

    private var restaurant: BusinessRestaurant?=null
    private var multiplePriceOfferApplied = false
    private var selectedTimeSlot: String? = null
    private var deliverableAddress: Address? = null

    private var timeSlotsModel: TimeSlotResponce? = null


    private val restaurant_menu: ArrayList<com.alrovik.data.model.Menu> = ArrayList()
    private val suggestedMenuItems: ArrayList<com.alrovik.data.model.Menu> = ArrayList()
    private var isRewardsLoading: Boolean = false




    private var cartDiscount = 0.0f
    private var cartRewardDiscount = 0.0f
    private var cartCharity = 0.0f
    private var cartServiceFee = 0.0f
    private var cartSurcharges = 0.0f
    private var cartDeliveryFee = 0.0f

    /**
     * Order type 1 is delivery, the only type that adds tip and delivery fee; any other value,
     * including closed (0) and collection (2), leaves them out. Example: subtotal 20, tip 2,
     * delivery 3, service 1, discount 5 gives 21 for delivery and 16 otherwise.
     */
    private fun getCartTotal(): Float {
        return if (orderType == 1) {
            cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity +cartSurcharges
        } else {
            cartSubtotal + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity+cartSurcharges
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its message and returns false. Any
     * exception thrown inside is caught and printed, and the order then counts as valid.
     */
    internal fun isValidOrder(): Boolean {
        try {
            // The button is disabled before any check, so every return path leaves it disabled.
            disableButton()
            if (orderType == 0) {
                showRestaurantIsClosed(
                    "Unfortunately, ${restaurant!!.restaurant_name} is currently closed", true
                )
                return false
            } else if (orderType == 1) {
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
            // When a multi-price offer is applied, the chosen product quantities must add up
            // exactly to the offer quantity; otherwise the free item dialog reopens.
            if (multiplePriceOfferApplied && !multiplPriceOfferApplicable) {
                if (appliedPriceOffer!=null){
                    var pricedQuantity = 0
                    for (cartOffer in appliedPriceOffer!!.products!!) {
                        pricedQuantity += cartOffer.quantity
                    }
                    if (pricedQuantity != appliedPriceOffer!!.offerQuantity) {
                        // moveToNext is cleared so that closing the dialog does not carry on to
                        // the next step.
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
            // An address is required only for delivery, and it must be marked deliverable. Both
            // failures reopen the address dialog as non-cancellable.
            if (orderType == 1 && deliverableAddress == null) {
                openDeliveryAddressDialog(false)
                return false
            } else if (orderType == 1 && deliverableAddress != null && !deliverableAddress!!.deliverable) {
                showToast("Please select other address,Could not deliver to this address",requireActivity())
                openDeliveryAddressDialog(false)
                return false
            }
            // Both dates are cut down to yyyy-MM-dd, so only the calendar day is compared. If the
            // server's today (in seconds, hence the *1000) is later than the device day, the order
            // is blocked.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val daToday =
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
            if (daToday!!.compareTo(deviceInstant)>0){
                showToast("Please check device date",requireActivity())
                return false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Passing res_id as a string keeps the argument type the address dialog reads.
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

    internal var cartBasketItemsAdapter: CartBasketItemsAdapter? = null
    internal var isSuggestionInProgress: Boolean = false
    /**
     * Removes any earlier Header and Menu rows from the shared feed, then adds a fresh Header and
     * the suggested items, so the suggestions appear at most once.
     */
    internal fun showSuggestions() {
        try {
            lifecycleScope.launch(Dispatchers.IO) {
                if (feed.size > 0) {
                    suggestedMenuItems.clear()

                    try {
                        val tempFeed: ArrayList<Any> = ArrayList()
                        tempFeed.addAll(feed)
                        // Iterating over feed while removing from tempFeed avoids a
                        // ConcurrentModificationException on feed itself.
                        for (i in feed) {
                            if (i is Header) {
                                tempFeed.remove(i)
                            } else if (i is com.alrovik.data.model.Menu) {
                                tempFeed.remove(i)
                            }
                            isSuggestionInProgress = true
                        }
                        // If every entry was a header or menu row, tempFeed is empty and feed is
                        // left as it was.
                        if (tempFeed.size > 0) {
                            feed.clear()
                            feed.addAll(tempFeed)
                        }

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }

                }
                try {
                    // An item is suggested only if it is flagged for suggestion and its cart count
                    // is zero. The DAO call runs on the IO dispatcher.
                    for (menu in restaurant_menu) {
                        if (menu.is_suggest() == 1) {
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
                        isSuggestionInProgress = false
                        // The adapter must be notified on the main thread because this block runs
                        // on Dispatchers.IO.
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
     * Chooses orderType: 0 means closed, 1 means delivery, 2 means collection. Delivery wins
     * whenever it is offered and has a slot; collection is used only as a fallback.
     */
    private fun validateRestaurantOpeningAndClosing() {
        // A restaurant counts as closed when its status is off, online ordering is "no", or both
        // delivery and pickup are "no"; the string comparisons ignore case.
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
            if (restaurant!!.restaurant_delivery.equals("yes",true)&&isSlotsAvailable(timeSlotsModel!!.delivery!!)) {
                // The empty branch keeps pickup enabled when it is also offered and has slots.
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
                // The click is simulated so the delivery tab runs its usual selection handling.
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
                    viewDataBinding!!.llTopCustomPickup.performClick()
                } else {
                    pickupType(0)
                    orderType = 0
                    viewDataBinding!!.llDeliveryDate.visibility = View.GONE
                }
            }
        }

        // The screen setup runs on every path, including the closed one, so that the address,
        // totals and tip layout always reflect the chosen orderType.
        continueSetupCheckoutScreen()

        // This repeats the closed message for the case where the restaurant is open but neither
        // service has any slots.
        if (orderType == 0) {
            showRestaurantIsClosed(
                "Unfortunately, ${restaurant!!.restaurant_name} is currently closed", true
            )
        }
    }

    /**
     * The type is available if any one of today, tomorrow or the day after tomorrow has slots.
     */
    private fun isSlotsAvailable(timeSlots: TimeSlots): Boolean {
        return !Validators.isNullOrEmpty(timeSlots.today) || !Validators.isNullOrEmpty(timeSlots.tomorrow) || !Validators.isNullOrEmpty(
            timeSlots.dayaftertomorrow
        )
    }

    private fun continueSetupCheckoutScreen() {
        // This is skipped once the fragment is detached, since requireActivity would throw.
        if (activity != null) {
            requireActivity().runOnUiThread {
                updateAddress()
                updateCartAdapterAndAmount()
                updateTipLayoutVisibility()
            }
        }
    }

}
