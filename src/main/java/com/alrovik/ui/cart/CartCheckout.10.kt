package com.alrovik.ui.cart

import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.model.Address
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UploadCartItems
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CartCheckout : BasePaymentsFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {


    private var cartBasketItemsAdapter: CartBasketItemsAdapter? = null

    private var cartItems = ArrayList<CartItem>()

    private var cartSummary: CartSummary? = null

    private var defaultAddress: Address? = null
    private var defaultPostcode: Postcode? = null
    private var deliverableAddress: Address? = null
    private var isSuggestionInProgress = false
    var m: Marker? = null
    var markerOptions: MarkerOptions? = null
    private var userMap: GoogleMap? = null
    private var sendToPayment: Boolean? = false


    /**
     * Reloads the cart from the local database on a background thread, rebuilds the upload list
     * and pushes it to the server; UI refresh is posted back to the main thread at the end.
     */
    private fun updateCartAdapterAndAmount() {
        try {
            Thread {
                feed.clear()

                cartItems.clear()
                // The DAO result replaces the list, so the earlier clear only empties the previous
                // instance; the cast assumes the DAO returns an ArrayList and throws otherwise.
                cartItems = Application.appDatabase!!.cartDao()!!.all as ArrayList<CartItem>

                // The shared upload list is rebuilt from scratch each time, so items are never
                // duplicated across reloads.
                cartItemArrayList.clear()
                try {
                    // An empty local cart also clears the cart through the view model instead of
                    // uploading an empty list.
                    if (cartItems.size == 0) {
                        showEmptyCartUi()
                        deleteAllCart()
                    } else {
                        feed.addAll(cartItems)
                        for (cartItem in cartItems) {
                            // Positional destructuring: the order of names here must match the
                            // component order of CartItem, or fields will be silently swapped.
                            val (_, _, menuId, restaurantId, menuName, _, addonName, menuPrice, subaddonName, _, quantity, totalPrice) = cartItem

                            val uploadCartItems = UploadCartItems()
                            // Addon and subaddon names are sent as one comma-separated value
                            if (!Validators.isNullOrEmpty(subaddonName)) {
                                val addon_self_subaddon =
                                    if (!Validators.isNullOrEmpty(addonName)) "$addonName," + subaddonName else subaddonName
                                uploadCartItems.subaddons_name = addon_self_subaddon
                            } else {
                                // With no subaddon, the addon name is sent alone; if both are
                                // empty the (empty or null) subaddon value is sent.
                                val addon_self = if (!Validators.isNullOrEmpty(addonName)) addonName else subaddonName
                                uploadCartItems.subaddons_name = addon_self
                            }
                            uploadCartItems.menu_price = menuPrice
                            uploadCartItems.menu_id = menuId
                            uploadCartItems.menu_name = menuName
                            uploadCartItems.quantity = quantity
                            uploadCartItems.restaurant_id = restaurantId
                            uploadCartItems.total_price = totalPrice
                            // Requires a logged-in user; a null user throws inside the try and the
                            // upload is skipped, but summary and suggestions below still run.
                            uploadCartItems.customer_id = loggedInUser!!.id
                            cartItemArrayList.add(uploadCartItems)
                        }
                        // The whole cart is sent as one JSON array, e.g. two items give
                        // "[{...},{...}]".
                        updateCartOnline(loggedInUser!!.id.toString(), Gson().toJson(cartItemArrayList))
                    }
                } catch (ee: java.lang.Exception) {
                    ee.printStackTrace()
                }

                // Guards against starting a second suggestion request while one is already
                // running.
                if (!isSuggestionInProgress) {
                    showSuggestions()
                }
                fetchCartSummary()

                // The fragment may be detached by the time the thread finishes; requireActivity
                // would throw then.
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        // The recycled view pool is cleared before notifying so recycled holders
                        // are not rebound with stale item layouts.
                        viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                        cartBasketItemsAdapter!!.notifyDataSetChanged()
                    }
                }
            }.start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun deleteAllCart() {
        cartViewModel.executedeleteAllCart()
    }

    private fun updateCartOnline(customerId: String, uploadCartItems: String) {
        cartViewModel.executeUpdateCartOnline(customerId, uploadCartItems)
    }

    private fun fetchCartSummary() {
        // Runs off the main thread because the DAO is queried directly.
        Thread {
            cartSummary = Application.appDatabase!!.cartDao()!!.cartSummary
            // Throws if the DAO returns no summary; cartSubtotal is shared through the companion
            // object.
            cartSubtotal = cartSummary!!.total
            CommonFunctions.notifyCartCount(context)
            // Resets the payment flag before the offer check so it does not carry over from an
            // earlier pass.
            sendToPayment = false
            getOfferCheck()
        }.start()
    }

    /**
     * Shows the delivery address: an already chosen deliverable address wins; otherwise the
     * default postcode, then the default address, then an empty address block.
     */
    private fun updateAddress(isfromAddressSelection: Boolean = false) {
            if (deliverableAddress == null) {
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.tvAddressUsername.text =
                            loggedInUser!!.first_name + " " + loggedInUser!!.last_name

                        if (defaultPostcode != null) {

                            if (defaultAddress != null) {
                                // A saved default address becomes the deliverable one, but the map
                                // still centres on the postcode coordinates.
                                deliverableAddress = defaultAddress

                                viewDataBinding!!.tvAddress.text = "${defaultAddress!!.flat_no}, ${defaultAddress!!.address}"
                                viewDataBinding!!.tvZipcode.text = defaultAddress!!.zipcode
                            } else {
                                viewDataBinding!!.tvAddress.text = defaultPostcode!!.street
                                viewDataBinding!!.tvZipcode.text = defaultPostcode!!.post_code
                            }

                            viewDataBinding!!.llAddress.visibility = View.VISIBLE
                            if (userMap != null) {
                                // Coordinates are stored as strings; a null or non-numeric value
                                // throws here.
                                val sydney = LatLng(
                                    defaultPostcode!!.latitude!!.toDouble(), defaultPostcode!!.longitude!!.toDouble()
                                )
                                // One marker is reused and moved rather than adding a new marker
                                // on every update.
                                if (m == null) {
                                    markerOptions = MarkerOptions().position(sydney)
                                    markerOptions = markerOptions!!.title(defaultPostcode!!.street  + ", " + defaultPostcode!!.post_code)
                                    m = userMap!!.addMarker(markerOptions!!)
                                } else {
                                    m!!.position = sydney
                                }
                                // Zoom 15 frames roughly street level around the point.
                                userMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 15f))
                            }
                        } else if (defaultAddress != null) {

                            viewDataBinding!!.tvAddress.text = "${defaultAddress!!.flat_no}, ${defaultAddress!!.address}"
                            viewDataBinding!!.tvZipcode.text = defaultAddress!!.zipcode
                            viewDataBinding!!.llAddress.visibility = View.VISIBLE

                            // Unlike the postcode branch, no map marker is placed for a default
                            // address alone.
                            deliverableAddress = defaultAddress


                        } else {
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

                        if (userMap != null) {
                            val sydney = LatLng(
                                deliverableAddress!!.latitude!!.toDouble(), deliverableAddress!!.longitude!!.toDouble()
                            )
                            if (m == null) {
                                markerOptions = MarkerOptions().position(sydney)
                                markerOptions =
                                    markerOptions!!.title(deliverableAddress!!.flat_no + ", " + deliverableAddress!!.address)
                                m = userMap!!.addMarker(markerOptions!!)
                            } else {
                                m!!.position = sydney
                            }
                            userMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 15f))
                        }

                        // Cart totals are recalculated only once a deliverable address exists.
                        cartCalculations(isfromAddressSelection)
                        viewDataBinding!!.pbAddress.visibility = View.GONE
                        viewDataBinding!!.llAddress.visibility = View.VISIBLE
                        viewDataBinding!!.tvNotDeliverable.visibility = View.GONE
                    }
                }
            }
    }


    /**
     * Companion state outlives the fragment instance and is shared by every CartCheckout, so it
     * persists across recreations.
     */
    companion object {
        private var cartSubtotal: Float = 0F
        internal var loggedInUser: UserDetails? = null
        internal var cartItemArrayList = arrayListOf<UploadCartItems>()
        internal val feed = ArrayList<Any>()

    }
}
