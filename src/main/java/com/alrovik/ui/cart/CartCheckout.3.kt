package com.alrovik.ui.cart

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.data.adapter.CartBasketItemsAdapter
import com.alrovik.data.adapter.DefaultInstructionsAdapter
import com.alrovik.data.adapter.SurchargesAdapter
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.Menu
import com.alrovik.data.model.MenuVariations
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.utils.Constants
import com.alrovik.utils.getCurrencySymbol
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cart screen: wires up the charity, delivery instruction, cart item and surcharge views,
// and handles item quantity changes in the local database and the cart.
@AndroidEntryPoint()
class CartCheckout : DataBindingHiltFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {

    companion object {
        /**
         * Shared through the companion object, so every CartCheckout instance reads and writes the
         * same user and feed.
         */
        var loggedInUser: UserDetails? = null
        /**
         * Holds both CartItem and Menu rows. The click handlers tell them apart with type checks.
         */
        val feed = ArrayList<Any>()
    }

    internal var cartBasketItemsAdapter: CartBasketItemsAdapter? = null

    private var defaultInstructions = ArrayList<DefaultInstructions>()
    private var defaultInstructionsAdapter: DefaultInstructionsAdapter? = null
    private val selectedDeliveryInstructions: ArrayList<DefaultInstructions> = ArrayList<DefaultInstructions>()

    private var surchargesItems: ArrayList<Surcharges> = ArrayList<Surcharges>()
    private var surchangesAdapter: SurchargesAdapter? = null

    private var calendar = Calendar.getInstance()
    private var today_day: Int = 0
    private var today_month: Int = 0
    private var today_year: Int = 0
    private var delivery_date : Int = 0
    private var delivery_month : Int = 0
    private var delivery_year : Int = 0

    @SuppressLint("SetTextI18n")
    private fun manageViewsAndAdapters() {
        try {

            viewDataBinding!!.rb1.text = Application.currencySymbol + "1.00"
            viewDataBinding!!.rb2.text = Application.currencySymbol + "2.00"

            // The charity section is shown only for a positive charity_amount. A zero or negative
            // amount hides it.
            if (myPreferences.getSiteSettings()!!.charity_amount>0) {
                viewDataBinding!!.tvCharityAmount.text = getCurrencySymbol(myPreferences) + Application.format(myPreferences.getSiteSettings()!!.charity_amount)
                viewDataBinding!!.cbCharity.text = myPreferences.getSiteSettings()!!.charity_message
                viewDataBinding!!.cbCharity.text = myPreferences.getSiteSettings()!!.charity_message
                viewDataBinding!!.llCharity.visibility = View.VISIBLE
            } else {
                viewDataBinding!!.llCharity.visibility = View.GONE
            }

            // KeyPath "**" matches every layer, so the whole animation is tinted with
            // restaurant_primary. SRC_ATOP keeps each layer's own alpha shape.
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
            defaultInstructionsAdapter =
                DefaultInstructionsAdapter(defaultInstructions, object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any?) {
                        // The selection is rebuilt from the adapter's full list on every click.
                        // Only items with isSelected set end up in it.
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
            cartBasketItemsAdapter =
                CartBasketItemsAdapter(
                    feed, object : RecyclerViewItemClickListener {
                        override fun onItemClick(position: Int, data: Any?) {
                            try {
                                if (data is CartItem) {
                                    incrementQuantity(position, data)
                                } else if(data is Menu){
                                    // Items with multiple price options or add-ons need a choice
                                    // from the user, so they open the menu screen. Single-price
                                    // items without add-ons are added directly.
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
                        override fun onItemClick(position: Int, data: Any?) {
                            // The decrement listener ignores any row that is not a CartItem, such
                            // as Menu rows.
                            val cartItem = data as? CartItem ?: return
                            decrementQuantity(position, cartItem)
                        }
                    })
            // With no item animator, full notifyDataSetChanged refreshes redraw immediately
            // instead of cross-fading rows.
            viewDataBinding!!.rvCartItems.itemAnimator = null
            viewDataBinding!!.rvCartItems.stopScroll()
            viewDataBinding!!.rvCartItems.adapter = cartBasketItemsAdapter

            surchangesAdapter = SurchargesAdapter(requireActivity(), 0, surchargesItems)
            viewDataBinding!!.rvSurchages.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            viewDataBinding!!.rvSurchages.adapter = surchangesAdapter


            today_day = calendar.get(Calendar.DAY_OF_MONTH);
            today_month = calendar.get(Calendar.MONTH);
            today_year = calendar.get(Calendar.YEAR);
            delivery_year = today_year
            // Calendar.MONTH is zero-based, so 1 is added to get a 1–12 month. For example, March
            // gives 2, which becomes 3.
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
        try {
            requireActivity().runOnUiThread {
                CoroutineScope(Dispatchers.IO).launch {
                    var freeItemsList = data.freeItemsList
                    var cartItem: CartItem
                    // Every free item from this offer shares one cart id, so all of them are tied
                    // to the same entry.
                    val tempCartId = UUID.randomUUID().toString()
                    for (freeMenuItem in freeItemsList) {
                        cartItem = CartItem()
                        cartItem.cartItemId = tempCartId
                        cartItem.menu_id = freeMenuItem.menu_id
                        cartItem.menu_name = freeMenuItem.menu_name
                        // Free items are priced at the offer's free_of_cost_price, not the menu
                        // price. The total is that price times the quantity, for example 0.00 × 2
                        // = 0.00.
                        cartItem.menu_price = freeMenuItem.free_of_cost_price.toFloat()
                        cartItem.quantity = freeMenuItem.quantity.toInt()
                        cartItem.total = cartItem.menu_price * cartItem.quantity
                        cartItem.kitchenLogo = freeMenuItem.kitchen_logo
                        cartItem.kitchenId = freeMenuItem.kitchenId
                        // The offer id is stored in both instruction fields. This lets a free row
                        // be traced back to the offer that granted it.
                        cartItem.menuInstructions = data.id.toString()
                        cartItem.addon_price = 0f

                        cartItem.category_name = freeMenuItem.category_name
                        cartItem.category_id = freeMenuItem.category_id
                        cartItem.instructions = data.id.toString()

                        var menuVariation = MenuVariations()
                        // The "FREE_ITEM" name and id mark the variation so that free rows can be
                        // told apart from paid variations.
                        menuVariation.name = "FREE_ITEM"
                        menuVariation.menuVariationId = "FREE_ITEM"

                        cartItem.setVariations(arrayListOf(menuVariation))
                        cartItem.cartType = Constants.TYPE_FREE_OFFER

                        Application.appDatabase?.cartDao()?.insertCartItem(cartItem)
                        // Free items are inserted at the top of the shared feed, above the items
                        // that were already there.
                        feed.add(0, cartItem)
                    }

                    // The cart sync and navigation touch views and the NavController, so they run
                    // on the main thread after the database inserts finish.
                    withContext(Dispatchers.Main) {
                        val s = loggedInUser!!.id.toString()
                        val s1 = Gson().toJson(data)
                        updateCartOnline(s, s1)

                        // When navigating, the offer JSON is handed to checkout. Otherwise the
                        // list and amounts are refreshed in place.
                        if (shouldNavigate){
                            val action =
                                CartCheckoutDirections.actionCartToCheckout(Gson().toJson(data))

                            findNavController().navigate(action)
                        } else {
                            updateCartAdapterAndAmount()
                        }

                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun incrementQuantity(position: Int,cartItem: CartItem) {
        try {

            Thread {
                // Stays true only when the row no longer exists in the database. In that case the
                // UI branch below removes the stale row at this position instead of syncing it.
                var flag = true
                val carItem = Application.appDatabase!!.cartDao()!!.getCartItem(cartItem.cartItemId)
                // The database row is checked rather than the in-memory object, because the row
                // may have been removed elsewhere while it was still shown.
                if (carItem == null) {
                    requireActivity().runOnUiThread {
                        showToast("Item already removed",requireActivity())
                    }
                } else {

                    // Quantity is capped at 25 per cart row. At the cap the item is left unchanged
                    // and only a toast is shown.
                    if (cartItem.quantity < 25) {
                        cartItem.quantity = cartItem.quantity + 1
                        // Line total is quantity times unit price plus add-on price. For example,
                        // 3 × (4.50 + 0.50) = 15.00.
                        cartItem.total= cartItem.quantity * (cartItem.menu_price + cartItem.addon_price)
                        Application.appDatabase!!.cartDao()!!.update(cartItem)
                    } else {
                        if (activity != null){
                            requireActivity().runOnUiThread {
                                showToast("You can't add more then 25 item!", requireActivity())
                            }

                        }
                    }
                    flag = false
                }
                if (activity != null) {
                    requireActivity().runOnUiThread {
                        if (flag) {
                            // Drops the row that has already left the database. The position must
                            // still match the feed, so the feed must not have been reordered since
                            // the click.
                            feed.removeAt(position)
                            cartBasketItemsAdapter!!.notifyItemRemoved(position)
                            if (feed.size == 0) {
                                showToast("Cart is empty",requireActivity())

                                showEmptyCartUi()
                            }
                        } else {
                            // After a local change the updated item is sent to the online cart
                            // under the logged-in user's id.
                            val s = loggedInUser!!.id.toString()
                            val s1 = Gson().toJson(cartItem)
                            updateCartOnline(s,s1)

                            viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                            cartBasketItemsAdapter!!.notifyDataSetChanged()

                            // Moving to Main right away only defers updateCartAdapterAndAmount
                            // until after the current UI block has finished.
                            CoroutineScope(Dispatchers.IO).launch {
                                withContext(Dispatchers.Main) {
                                    updateCartAdapterAndAmount()
                                }
                            }
                        }
                    }
                }
                requireActivity().runOnUiThread(Runnable {
                    viewDataBinding!!.rvCartItems.refreshDrawableState()
                    viewDataBinding!!.rvCartItems.stopScroll()
                    // Setting a pool size of 0 for view type 0 stops those views from being
                    // recycled. Each row is then rebound from scratch with its updated quantity
                    // and total.
                    viewDataBinding!!.rvCartItems.recycledViewPool.setMaxRecycledViews(0,0)
                    viewDataBinding!!.rvCartItems.adapter!!.notifyDataSetChanged()
                    viewDataBinding!!.rvCartItems.recycledViewPool.clear()
                })
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun decrementQuantity(position: Int, cartObject: Any?) {
        try {
            val cartObj = cartObject as CartItem
            Thread {
                // Stays true when the row was deleted (quantity was 1) or was already missing. In
                // both cases the whole list and the amounts are rebuilt, not just this row
                // refreshed.
                var shouldDeleteItem = true
                val carItem = Application.appDatabase!!.cartDao()!!.getCartItem(cartObj.cartItemId)
                if (carItem == null) {
                    requireActivity().runOnUiThread {
                        showToast("Item already removed",requireActivity())
                    }
                } else {
                    // A quantity of 1 never drops to 0. The row is deleted from the database
                    // instead.
                    if (cartObj.quantity > 1) {
                        cartObj.quantity = cartObj.quantity - 1
                        // Same total rule as increment. For example, going from 3 to 2 at 4.00 +
                        // 1.00 gives 10.00.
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

}
