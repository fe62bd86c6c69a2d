package com.alrovik.ui.cart

import android.view.View
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Menu
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.Surcharges
import com.alrovik.databinding.FragmentCartCheckoutBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CartCheckout() : Hilt_CartCheckout<FragmentCartCheckoutBinding, CartViewModel>(),
    CartNavigator {
    companion object {
        /**
         * Restaurant id copied onto every free item built from a selected price offer.
         */
        var res_id: Int = -1
        var priceOffer: OfferCheckOrder? = null
        var appliedPriceOffer: OfferCheckOrder? = null
        var offerApplied: Boolean = false

        private var moveToNext = false
        private var orderType = 0
        /**
         * Holds the subtotal that percentage service charges and the flat-offer threshold are
         * worked from. Being in the companion object, it is shared by every instance of this
         * screen.
         */
        private var cartSubtotal: Float = 0.0f

        private var offerPercentage: Float = 0.0f
        private var offerAmount: Float = 0.0f
        private var cartOffer: Float = 0.0f

        private var multiplPriceOfferApplicable = false
        private var flatOfferMode = false

        private var offerCheckOrder: OfferCheckOrder? = null

        val freeItems = arrayListOf<CartItem>()
        val feed = arrayListOf<Any>()

    }

    private var freeDelivery: Boolean = false

    private var restaurant: BusinessRestaurant? = null

    private var deliverableAddress: Address? = null

    private var voucherApplied = false

    private val restaurant_menu = ArrayList<Menu>()

    private var surchargesItems: ArrayList<Surcharges>? = ArrayList()

    var cartBasketItemsAdapter: CartBasketItemsAdapter? = null

    private var cartDeliveryFee = 0.0f

    private var cartServiceFee = 0.0f
    private var multiplePriceOfferApplied = false

    private var flatOfferModeField = false

    private fun cartCalculations(isfromAddressSelection: Boolean) {
        try {
            if (orderType == 1) {
                if (restaurant!!.servicecharge_delivery) {
                    if (restaurant!!.service_charge_type == 0) {
                        // A service_charge_type of 0 means a percentage of the subtotal. For
                        // example, 10 on a subtotal of 20.0 gives 2.0. Any other type uses
                        // service_charge as a fixed amount.
                        cartServiceFee = (cartSubtotal * (restaurant!!.service_charge / 100))
                    } else {
                        cartServiceFee = restaurant!!.service_charge
                    }

                } else
                    cartServiceFee = 0f

                // Delivery is charged only when there is a chosen address, free delivery is off
                // and the address charge is positive. Otherwise the fee is 0.
                cartDeliveryFee =
                    if (freeDelivery || deliverableAddress == null) 0f else (if ((deliverableAddress!!.deliveryCharge > 0)) deliverableAddress!!.deliveryCharge else 0f)


            } else if (orderType == 2) {
                if (restaurant!!.servicecharge_picked) {
                    if (restaurant!!.service_charge_type == 0) {
                        cartServiceFee = (cartSubtotal * (restaurant!!.service_charge / 100))
                    } else {
                        cartServiceFee = restaurant!!.service_charge
                    }
                    // The activity check avoids requireActivity throwing once the fragment is
                    // detached while background work is still finishing.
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
                // Pickup orders never carry a delivery fee.
                cartDeliveryFee = 0f
            }

            if (surchargesItems!!.size > 0) {
                viewDataBinding!!.llSurcharges.visibility = View.VISIBLE
            } else {
                viewDataBinding!!.llSurcharges.visibility = View.GONE
            }

            if (restaurant_menu.size > 0) {
                // Offers are recalculated only when no voucher is in use. With a voucher, offer
                // lines are stripped and cartOffer is reset to zero, so a voucher and an offer
                // never both reduce the total.
                if (!voucherApplied) {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            // ApplyOffers runs on the IO dispatcher. Every view change inside it
                            // is posted back through runOnUiThread.
                            CoroutineScope(Dispatchers.IO).launch {
                                ApplyOffers(isfromAddressSelection)
                            }
                        }
                } else {
                    offerApplied = true
                    multiplePriceOfferApplied = true
                    multiplPriceOfferApplicable = false
                    CoroutineScope(Dispatchers.IO).launch {
                        freeItems.clear()

                        try {
                            // Offer lines are filtered into a copy because removing them from feed
                            // while iterating it would throw ConcurrentModificationException. feed
                            // is replaced only when the copy is non-empty, so a cart made up only
                            // of offer lines keeps them.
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

                    // Coming back from address selection goes straight on to order creation once
                    // the amounts are recalculated and the order passes isValidOrder.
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

    fun ApplyOffers(isfromAddressSelection: Boolean = false) {

        cartOffer = 0.0f
        // Clears the result of any previous run first. freeItems and feed are shared, and this
        // method may run many times.
        if (offerApplied) {
            freeItems.clear()
            try {
                // Same filtering as the voucher path. Earlier "Offer" lines are removed before new
                // free items are built, so repeated recalculations do not stack duplicates.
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

                if (activity != null)
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llSelectProducts.visibility = View.VISIBLE
                        viewDataBinding!!.llSelectProducts.isEnabled = true
                        viewDataBinding!!.tvSelectProducts.text = "Claim your free product(s)"
                    }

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

                // Eligible offers are granted only when the offer's order_type text matches the
                // current order type. 1 is compared with "delivery" and 2 with "pickup".
                if (orderDelivery || orderPickup) {

                    offerApplied = true
                    multiplePriceOfferApplied = true
                    multiplPriceOfferApplicable = false

                    // A price offer the user has already picked takes precedence; otherwise the
                    // offer returned by the check is used. The products of whichever is chosen
                    // must be non-null.
                    appliedPriceOffer = priceOffer ?: offerCheckOrder

                    offerPercentage = 0.0f
                    cartOffer = 0.0f

                    appliedPriceOffer!!.products!!.forEach { offerItem ->
                        if (offerItem.checked && offerItem.quantity > 0) {

                            // Free lines are tagged with addon_name "Offer". The removal pass
                            // matches that text case-insensitively to find and strip them on the
                            // next run.
                            freeItems.add(CartItem().apply {
                                menu_price = 0.0f
                                menu_id = 0
                                id = 0
                                menu_name = offerItem.name
                                menu_size = ""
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

            multiplePriceOfferApplied = false
            appliedPriceOffer = null

            activity?.runOnUiThread {
                viewDataBinding!!.llSelectProducts.visibility = View.GONE
                viewDataBinding!!.llSelectProducts.isEnabled = false
            }

            if ((offerCheckOrder!!.applied_offers != null) && offerCheckOrder!!.applied_offers!!.size > 0)
                offerCheckOrder!!.applied_offers!!.forEach {
                    // Destructuring reads positions 3, 5 and 11 of the applied offer, so they map
                    // to menu id, menu name and quantity only while the component order of that
                    // type stays the same.
                    val (_, _, menuid, _, menuName, _, _, _, _, _, quantity) = it
                    freeItems.add(CartItem().apply {
                        menu_price = 0.0f
                        menu_id = menuid
                        menu_name = menuName
                        menu_size = ""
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

            // A flat amount is taken off only when the subtotal is strictly above it. For example,
            // an offer of 5.0 applies to a subtotal of 5.01 but not to 5.0, so the discount never
            // reaches or passes the subtotal.
            if (offerCheckOrder!!.offer_amount > 0 && cartSubtotal > offerCheckOrder!!.offer_amount) {
                cartOffer = offerCheckOrder!!.offer_amount
                // When a percentage is also present, offerPercentage holds the percentage.
                // Otherwise it holds the flat amount itself, with flatOfferMode marking that case.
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

    private fun updateUI(isfromAddressSelection: Boolean = false) {

        if (activity != null) {

            requireActivity().runOnUiThread {
                // freeItems is appended to feed on the UI thread just before the adapter refresh.
                // This keeps the list the adapter reads from changing off the main thread.
                feed.addAll(freeItems)
                // The recycled view pool is cleared so that holders bound to removed offer lines
                // are not reused with stale content.
                viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                cartBasketItemsAdapter!!.notifyDataSetChanged()

            }

            // Order creation is attempted only when the caller came from address selection.
            // Amounts are still recalculated even when the fragment has no activity.
            if (isfromAddressSelection) {
                if (isValidOrder()) {
                    createOrder()
                }

            }
        }
        showCalculatedAmountsAndMoveNext()

    }



}
