package com.alrovik.ui.cart

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.alrovik.data.adapter.SurchargesAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.Menu
import com.alrovik.data.model.MenuItemNew
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.utils.EventObserver
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONException

@AndroidEntryPoint
class CartCheckout: Hilt_CartCheckout<FragmentCartCheckoutBinding,CartViewModel>(), CartNavigator{

    private var timeSlotsModel: TimeSlotResponce? = null

    private var restaurant: BusinessRestaurant? = null
    private val restaurant_menu = arrayListOf<Menu>()// menu data for specific order
    private var checkout_list = arrayListOf<DefaultInstructions>()
    private var sendToPayment: Boolean? = false
    private var appliedVoucher: RestaurantVoucher? = null

    private var cartSurcharges = 0.0f
    private var cartRedeem = 0.0f

    private var appliedRewards: Rewards? = null
    private var isRewardsLoading = false

    private var surchangesAdapter: SurchargesAdapter? = null
    private var surchargesItems = arrayListOf<Surcharges>()

    companion object {
        // Kept in the companion object, so the last offer result lives at class level and is
        // shared by every CartCheckout instance rather than reset with each fragment.
        var offerCheckOrder: OfferCheckOrder? = null

    }

    override fun setupObserver() {
        getCartViewModel().lvGetRestaurantDetail.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    getViewDataBinding()!!.llLoading.visibility = View.VISIBLE
                    getViewDataBinding()!!.llData.visibility = View.GONE
                }
                Status.SUCCESS -> {
                    restaurant = it.data
                    getMyPreferences().saveCurrentRestaurant(it.data!!)

                    // The menu fetch starts before the surcharge total is rebuilt, so cart
                    // calculation may run off the menu result either before or after
                    // cartSurcharges is final.
                    fetchCategoryAndMenus()

                    // The surcharge total is reset before summing, so repeated restaurant loads
                    // don't add onto the previous total. With surcharges of 0.50 and 1.25 the
                    // total is 1.75; with none it stays 0.
                    cartSurcharges = 0.0f
                    if (restaurant!!.surcharges.size > 0) {
                        surchargesItems.clear()
                        surchargesItems.addAll(restaurant!!.surcharges)
                        // The adapter must already be assigned here, because the !! throws if this
                        // runs with surchangesAdapter still null.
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

        // The restaurant load leads to the menu load, which leads to the time slot load; only the
        // time slot result turns the loading view off and shows the data.
        getCartViewModel().lvGetRestaurantMenu.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        // The grouped menu response is flattened into one list of Menu items, and
                        // that list is what cartCalculations works from.
                        restaurant_menu.clear()
                        for (min in it.data as ArrayList<MenuItemNew>) {
                            for (menu in min.menu!!) {
                                restaurant_menu.add(menu)
                            }
                        }
                        // Calculation is skipped when the flattened menu is empty or the fragment
                        // is detached, but time slots are still fetched in both cases.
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

        getCartViewModel().lvGetTimeSlots.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    getViewDataBinding()!!.llLoading.visibility = View.GONE
                    getViewDataBinding()!!.llData.visibility = View.VISIBLE
                    try {
                        // A null time slot result throws NullPointerException, which the
                        // JSONException catch does not handle.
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

        getCartViewModel().lvGetCheckoutList.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        checkout_list.clear()
                        checkout_list.addAll(it.data!!)
                        setupDeliveryInstructions()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> {
                    // When instructions fail to load, only their list is hidden; the rest of the
                    // checkout stays as it is.
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            getViewDataBinding()!!.rvDeliveryInstructions.visibility =
                                View.GONE
                        }
                    }
                }
            }
        })

        getCartViewModel().lvGetUpdateCartOnline.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    android.util.Log.e("Update cart Online:", Gson().toJson(it.data))
                }
            }
        })

        // The offer check fans out: with rewards enabled on both sides it reloads rewards,
        // otherwise it clears redeem state and revalidates the voucher, and either way it can go
        // on to create the order.
        getCartViewModel().lvOfferCheck.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    offerCheckOrder = it.data!!


                    // Rewards apply only when both the customer and the restaurant have them enabled
                    if (getMyPreferences().rewardPoint != null
                        && getMyPreferences().rewardPoint!!.reward_option.equals(
                            "yes",
                            ignoreCase = true
                        ) &&
                        restaurant != null && restaurant!!.reward_option.equals(
                            "yes",
                            ignoreCase = true
                        )
                    ) {

                        // Every change to the redeem checkbox recomputes the cart, so the redeem
                        // amount stays in step with the box.
                        getViewDataBinding()!!.cbRedeem.setOnCheckedChangeListener { _, _ ->
                            cartCalculations()
                        }

                        getRewards()

                    } else {
                        if (activity != null) {
                            requireActivity().runOnUiThread {
                                getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                                getViewDataBinding()!!.cbRedeem.setOnCheckedChangeListener(null)
                                getViewDataBinding()!!.cbRedeem.isChecked = false
                                cartRedeem = 0.00f
                                getViewDataBinding()!!.llRedeem.visibility = View.GONE
                                getViewDataBinding()!!.animationRedeemLoading.visibility = View.GONE
                            }
                        }
                        validateVoucher(false)
                    }
                    // Order creation waits for the offer check result so it uses the latest
                    // offerCheckOrder; sendToPayment is what tells a pay request apart from a
                    // plain refresh.
                    if (sendToPayment == true) {
                        createOrder()
                    }
                }
                Status.ERROR -> {
                    showToast(it.message, requireActivity())
                }
            }
        })

        getCartViewModel().lvGetRewards.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                // This flag is raised while rewards are loading, so other code can tell a reward
                // request is still in progress.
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
                // When rewards fail, any applied rewards and the redeem amount are cleared and the
                // box is unchecked, so no stale discount stays in the total.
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

        getCartViewModel().lvApplyVoucherCode.observe(this as LifecycleOwner, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    appliedVoucher = it.data
                    getViewDataBinding()!!.etPromocode.setText("")
                    // validateVoucher(true) runs only after a voucher has been newly applied; the
                    // offer-check path calls it with false to revalidate the voucher already held.
                    validateVoucher(true)
                }
                Status.ERROR -> {
                    // The promo code field is cleared on both success and error, so a rejected
                    // code is not left in the field to send again.
                    getViewDataBinding()!!.etPromocode.setText("")
                    showToast(it.message, requireActivity())
                }
            }
        })

        try{ getCartViewModel().lvdeleteAllCart.observe(this as LifecycleOwner,EventObserver{
            when (it.status) {
                Status.SUCCESS -> {
                }
            }
        })
        }catch (e:Exception){

        }
    }
}
