package com.alrovik.ui.cart

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.alrovik.common.CommonFunctions
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Cart
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators
import dagger.hilt.android.AndroidEntryPoint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {
    private var appliedRewards: Rewards? = null
    private var appliedVoucher: RestaurantVoucher? = null
    private var cartCharity: Float = 0.0f
    private var cartDeliveryFee: Float = 0.0f
    private var cartRewardDiscount: Float = 0.0f
    private var cartServiceFee: Float = 0.0f

    // Surcharges
    private var cartSurcharges: Float = 0.0f
    private var cartTip: Float = 0.0f
    private var deliverableAddress: Address? = null
    private var delivery_date: Int = 0
    private var delivery_month: Int = 0
    private var delivery_year: Int = 0
    private var restaurant: BusinessRestaurant? = null
    private var selectedTime: String? = null
    private var split: Boolean = false
    private var voucherApplied: Boolean = false
    private var voucherDiscount: Float = 0.0f
    private var sendToPayment: Boolean? = false
    private var paidFull = true
    private val selectedDeliveryInstructions = ArrayList<DefaultInstructions>()
    private var surchargesItems = ArrayList<Surcharges>()

    /**
     * applying promocode for checking coupon applicable or not
     */
    private fun applyPromocode() {
        // Any orderType other than 1 is sent as "pickup", including 0.
        val eatingOut = if (orderType == 1) "delivery" else "pickup"
        getCartViewModel().executeApplyVoucherCode(
            (getViewDataBinding() as FragmentCartCheckoutBinding).etPromocode.text.toString(),
            res_id.toString(),
            eatingOut,
            "$delivery_year-$delivery_month-$delivery_date"
        )
    }

    // open the voucher list for the selected order type and date
    override fun voucherListClick() {
        try {
            // An orderType of 0 means no order type is chosen yet, so the voucher list is not
            // opened.
            if (orderType > 0)
                findNavController().navigate(CartCheckoutDirections.actionCartToVoucherList(orderType, "$delivery_year-$delivery_month-$delivery_date"))
        } catch (_: Exception) {
        }
    }

    // go back to menu page for modifying cart items
    override fun editOrderClick() {
        try {
            // Throws if restaurant or its name is null; the empty catch then leaves the user on
            // this screen.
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
        // With no applied price offer, the eligible offers list is used as the buy ids.
        val buyIds = if (appliedPriceOffer != null) {
            Gson().toJson(appliedPriceOffer!!.products)
        } else {
            Gson().toJson(offerCheckOrder!!.eligible_offers)
        }

        try {
            // appliedPriceOffer is dereferenced regardless of the branch above. When it is null,
            // the exception is caught and printed, and the dialog does not open.
            findNavController().navigate(CartCheckoutDirections.actionCartToFreeItem(Gson().toJson(appliedPriceOffer!!), buyIds.toString(), isShowScreen))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * select payment method for order process
     */
    private  fun selectPaymentMethod() {
        try {
            val carts = ArrayList<Cart>()
            var creator: Bundle
            creator = Bundle()
            // Each restaurant!! or loggedInUser!! that is null ends this method in the outer
            // catch, and no payment screen opens.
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

            // Delivery orders always take this else branch and need a selected address. A null
            // address throws here, the outer catch swallows it, and no navigation happens.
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

            // Only orderType 1 and 2 set order_type. Any other value leaves order_type and the
            // delivery fields out of the bundle.
            if (orderType == 1) {
                creator.putString("order_type", "delivery")
                creator.putString("delivery_charge", cartDeliveryFee.toString())
                creator.putString("driver_tip", cartTip.toString())
                creator.putString("delivery_instruction", (getViewDataBinding() as FragmentCartCheckoutBinding).etDeliveryInstructions.text.toString())
            } else if (orderType == 2) {
                creator.putString("order_type", "pickup")
                creator.putString("delivery_charge", "")
                creator.putString("driver_tip", "")
                creator.putString("delivery_instruction", "")
            }

            // "asap" stamps the current clock time. Any other value is read as a 24-hour "HH:mm"
            // time, so "18:30" is sent as "06:30 PM". If parsing fails, delivery_time is never put
            // and the payment bundle goes without it.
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

            // A ", " follows every selected message, including the last one. The typed order
            // instruction is put in front, with another ", " between them.
            val deliveryInstruction = StringBuilder()
            if (selectedDeliveryInstructions.size > 0) {
                for (itemList in selectedDeliveryInstructions) {
                    if (itemList.isSelected) {
                        deliveryInstruction.append(itemList.message)
                        deliveryInstruction.append(", ")
                    }
                }
            }
            if ((getViewDataBinding() as FragmentCartCheckoutBinding).etOrderInstruction.text.toString().isEmpty()) {
                creator.putString("order_description", deliveryInstruction.toString())
            } else {
                creator.putString("order_description", (getViewDataBinding() as FragmentCartCheckoutBinding).etOrderInstruction.text.toString() + ", " + deliveryInstruction)
            }

            // Every part is formatted as year-month-day and zero-padded to at least two digits, so
            // month 3 and day 7 become "-03-07". The strings built for the voucher calls above use
            // no padding.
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
            if (voucherApplied) {
                creator.putString("voucher_code", appliedVoucher!!.voucher_code)
                creator.putString("voucher_amount", voucherDiscount.toString())
                // A percentage is sent only for percentage-mode vouchers. Vouchers in any other
                // mode send "0".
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

            // offerCheckOrder must already be loaded. createOrder only calls this method when it
            // is non-null.
            creator.putString("order_point", Application.format(offerCheckOrder!!.order_point))
            // Reward fields are filled only when the redeem box is ticked and a reward is held.
            // Otherwise reward_used is "N" and the point fields are empty strings.
            if ((getViewDataBinding() as FragmentCartCheckoutBinding).cbRedeem.isChecked && appliedRewards != null) {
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
            if ((getViewDataBinding() as FragmentCartCheckoutBinding).cbCharity.isChecked) {
                creator.putString("charity_message", (getViewDataBinding() as FragmentCartCheckoutBinding).cbCharity.text.toString())
                creator.putString("charity_amount", Application.format(cartCharity))
                // When charity is ticked, order_grand_total leaves the charity amount out, but
                // order_total below still carries the full getCartTotal(). For example, a total of
                // 20.00 with 1.00 charity sends a grand total of 19.00 and an order total of
                // 20.00.
                creator.putString("order_grand_total", Application.format(getCartTotal() - cartCharity))
            } else {
                creator.putString("order_grand_total", Application.format(getCartTotal()))
                creator.putString("charity_message", "")
                creator.putString("charity_amount", "0")
            }

            creator.putFloat("paypal_minimum_order", restaurant!!.paypal_minimum_order)
            creator.putFloat("card_minimum_order", restaurant!!.card_minimum_order)
            // carts is new for each call, so this clear has no prior contents to drop.
            carts.clear()
            if (feed.size > 0) {
                for (item in feed) {
                    if (item is CartItem) {
                        val cart = Cart()
                        cart.setRestaurant_id(item.restaurantId.toString())
                        cart.setMenu_id(item.id.toString())
                        cart.setMenu_name(item.name)
                        cart.setMenu_price(item.price.toString())
                        cart.setTotal_price(item.totalPrice.toString())
                        cart.setQuantity(item.menuTotal.toString())
                        cart.setMenu_description(item.description)
                        // Subaddons are joined as category JSON, a comma, then the item JSON
                        // array. If the item array is empty, the category JSON is used alone, and
                        // failing that the empty item value is passed through.
                        if (!Validators.isNullOrEmpty(item.addonItemJSONArray)) {
                            val concat = StringBuilder()
                            if (!Validators.isNullOrEmpty(item.addonCatJSON)) {
                                concat.append(item.addonCatJSON)
                                concat.append(",")
                            }
                            concat.append(item.addonItemJSONArray)
                            cart.setSubaddons_name(concat.toString())
                        } else {
                            if (!Validators.isNullOrEmpty(item.addonCatJSON)) {
                                cart.setSubaddons_name(item.addonCatJSON)
                            } else {
                                cart.setSubaddons_name(item.addonItemJSONArray)
                            }
                        }
                        carts.add(cart)
                    }
                }
            }

            creator.putString("carts", Gson().toJson(carts))
            creator.putString("surcharges", Gson().toJson(surchargesItems))
            creator.putFloat("surcharge_amount", cartSurcharges)
            creator.putFloat("order_total", getCartTotal())

            // The whole bundle, including customer contact details, goes to the error log.
            Log.e("Sent_restuarnt::", Gson().toJson(creator))
            try {
                // Navigation is posted to the UI thread so this method can be called from a non-UI
                // callback.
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
            // When the offer check is already loaded, the payment screen opens directly without
            // running isValidOrder again.
            if (offerCheckOrder != null) {
                selectPaymentMethod()
            } else if (isValidOrder()) {
                // Set before the fetch, so a later response can tell that the user asked to place
                // the order.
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
        (getViewDataBinding() as FragmentCartCheckoutBinding).llPlaceOrder.isEnabled = false
        // The re-enable runs in lifecycleScope, so if the fragment is destroyed within the two
        // seconds it is cancelled and never happens.
        lifecycleScope.launch {
            delay(2000)
            (getViewDataBinding() as FragmentCartCheckoutBinding).llPlaceOrder.isEnabled = true
        }
    }

    /**
     * These values live on the class rather than on an instance. They outlive a single fragment
     * and are shared by every CartCheckout, so they hold the last values set until they are
     * overwritten.
     */
    companion object {
        private var orderType: Int = 0
        var loggedInUser: UserDetails? = null
        /**
         * -1 means no restaurant is set; it is sent as the string "-1" if it is used before being
         * assigned.
         */
        var res_id: Int = -1
        /**
         * Mixed list; only CartItem entries become carts sent to payment, and other entries are
         * skipped.
         */
        val feed = ArrayList<Any>()
        private var cartSubtotal: Float = 0.0f
        private var cartOffer: Float = 0.0f

        private var offerCheckOrder: OfferCheckOrder? = null
        internal var offerApplied: Boolean = false
        private var offerPercentage: Float = 0.0f
        internal var appliedPriceOffer: OfferCheckOrder? = null
    }
}
