package com.alrovik.ui.cart

import android.view.View
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.DefaultInstructionsAdapter
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.Rewards
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import java.text.DecimalFormat

@AndroidEntryPoint
class CartCheckout : BaseFragment<FragmentCartCheckoutBinding, CartViewModel>(), CartNavigator {
    private var appliedRewards: Rewards? = null
    private var cartRedeem = 0.0f
    private var cartRewardDiscount = 0.0f
    private var defaultInstructionsAdapter: DefaultInstructionsAdapter? = null
    private var checkout_list: ArrayList<DefaultInstructions> = ArrayList()
    private var defaultInstructions: ArrayList<DefaultInstructions> = ArrayList()
    private val selectedDeliveryInstructions = ArrayList<DefaultInstructions>()


    /**
     * These live in the companion object, so every instance of this fragment shares one subtotal,
     * order type and offer result rather than each holding its own.
     */
    companion object {
        private var cartSubtotal = 0f
        private var orderType = 0
        private var offerCheckOrder: OfferCheckOrder? = null
    }


    /********************************************************************/
    /*                        Rewards                              */
    /******************************************************************/


    private fun getRewards() {
        getCartViewModel().executeGetRewards()
    }


    /**
     * Recomputes the earn and redeem rows from appliedRewards, cartSubtotal and offerCheckOrder.
     * Any exception, including a null from the !! reads, is printed and swallowed, so the voucher
     * check below is skipped when that happens.
     */
    private fun applyRewards() {

        try {
            // Leaving this block early still re-validates the voucher below
            run rewards@{
                if (appliedRewards != null) {
                    // offerCheckOrder must already be set whenever a reward is applied; this read
                    // throws otherwise.
                    if (offerCheckOrder!!.order_point > 0) {
                        getViewDataBinding()!!.llEarn.visibility = View.VISIBLE
                        getViewDataBinding()!!.tvEarn.text =
                            String.format("You will earn %s points", Application.format(offerCheckOrder!!.order_point))
                    } else {
                        getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                    }

                    // A reward whose minimum order is above the subtotal is dropped entirely, so
                    // it must be chosen again once the cart grows.
                    if (appliedRewards!!.minimum_order > cartSubtotal) {
                        appliedRewards = null
                        cartRedeem = 0.0f
                        getViewDataBinding()!!.cbRedeem.isChecked = false
                        getViewDataBinding()!!.llRedeem.visibility = View.GONE
                    } else {
                        // value_type 1 is handled as a percentage reward; any other value falls
                        // through to the points branch.
                        if (appliedRewards!!.value_type == 1) {
                            if (appliedRewards!!.reward_percentage > 0) {
                                // Here the user may redeem with a balance exactly equal to the
                                // needed points (>=), while the points branch below requires
                                // strictly more.
                                if (myPreferences.loggedInUserDetails!!.total_earn_point >= offerCheckOrder!!.rewardPoint && cartSubtotal >= appliedRewards!!.minimum_order) {
                                    if (offerCheckOrder!!.rewardPoint > 0) {

                                        cartRedeem = offerCheckOrder!!.rewardPoint
                                        // The discount only counts while the redeem box is ticked;
                                        // otherwise the redeemable amount is still shown but 0 is
                                        // subtracted.
                                        cartRewardDiscount = if (getViewDataBinding()!!.cbRedeem.isChecked && appliedRewards != null) {
                                            cartRedeem
                                        } else {
                                            0.0f
                                        }

                                        if (cartRewardDiscount > 0) {
                                            // A positive discount is prefixed with "-", e.g. a
                                            // discount of 2.5 shows as "-" + symbol + "2.50" if
                                            // format gives two decimals.
                                            getViewDataBinding()!!.tvRewardDiscount.text = "-" + Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        } else {
                                            getViewDataBinding()!!.tvRewardDiscount.text = Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        }

                                        getViewDataBinding()!!.llRedeem.visibility = View.VISIBLE
                                        getViewDataBinding()!!.tvRedeemPoints.text = Application.currencySymbol + Application.format(cartRedeem)

                                        val format = DecimalFormat("#.##")
                                        // "#.##" trims trailing zeros, so 10.0 shows as "10" and
                                        // 12.345 as "12.35"; %% prints a literal percent sign.
                                        getViewDataBinding()!!.cbRedeem.text = String.format("Redeem amount (%s%%)", format.format(offerCheckOrder!!.rewardPercentage))
                                        return@rewards
                                    }

                                }
                            }

                            // Reached whenever any condition above fails, hiding redeem and
                            // unticking it so a stale discount is not kept.
                            getViewDataBinding()!!.llRedeem.visibility = View.GONE
                            getViewDataBinding()!!.cbRedeem.isChecked = false

                        } else {

                            if (appliedRewards!!.reward_point > 0) {
                                // The points needed must also be below the subtotal, so a points
                                // discount can never equal or exceed the cart value.
                                if (myPreferences.loggedInUserDetails!!.total_earn_point > offerCheckOrder!!.rewardPoint &&
                                    offerCheckOrder!!.rewardPoint < cartSubtotal
                                ) {
                                    if (offerCheckOrder!!.rewardPoint > 0) {

                                        cartRedeem = offerCheckOrder!!.rewardPoint
                                        cartRewardDiscount = if (getViewDataBinding()!!.cbRedeem.isChecked && appliedRewards != null) {
                                            cartRedeem
                                        } else {
                                            0.0f
                                        }

                                        if (cartRewardDiscount > 0) {
                                            getViewDataBinding()!!.tvRewardDiscount.text = "- " + Application.currencySymbol + " " + Application
                                                .format(cartRewardDiscount)
                                        } else {
                                            getViewDataBinding()!!.tvRewardDiscount.text = Application.currencySymbol + Application
                                                .format(cartRewardDiscount)
                                        }

                                        getViewDataBinding()!!.llRedeem.visibility = View.VISIBLE
                                        getViewDataBinding()!!.tvRedeemPoints.text = Application.currencySymbol + Application.format(cartRedeem)
                                        getViewDataBinding()!!.cbRedeem.text = "Redeem amount"
                                        return@rewards
                                    }
                                }
                            }

                            getViewDataBinding()!!.llRedeem.visibility = View.GONE
                            getViewDataBinding()!!.cbRedeem.isChecked = false
                        }
                    }
                } else {
                    getViewDataBinding()!!.llRedeem.visibility = View.GONE
                    getViewDataBinding()!!.llEarn.visibility = View.INVISIBLE
                    getViewDataBinding()!!.cbRedeem.isChecked = false
                }
            }
            validateVoucher(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /********************************************************************/
    /*                      Delivery Instructions                      */
    /******************************************************************/

    private fun setupDeliveryInstructions() {
        // Both lists are rebuilt from checkout_list on every call; selection flags are reset so
        // nothing stays ticked after the order type changes.
        selectedDeliveryInstructions.clear()
        defaultInstructions.clear()
        if (checkout_list.size > 0) {
            for (v in checkout_list) {
                v.isSelected = false
                // orderType 2 keeps pickup entries, 1 keeps delivery entries, and "both" entries
                // are kept for any order type.
                if (orderType == 2 && v.order_type.equals("pickup", true)) {
                    defaultInstructions.add(v)
                } else if (orderType == 1 && v.order_type.equals("delivery", true)) {
                    defaultInstructions.add(v)
                } else if (v.order_type.equals("both", true)) {
                    defaultInstructions.add(v)
                }
            }

            // The fragment may be detached when this runs; without an activity the list is
            // filtered but the view is not refreshed.
            if (activity != null) {
                requireActivity().runOnUiThread {
                    if (defaultInstructions.size > 0) {
                        getViewDataBinding()!!.rvDeliveryInstructions.visibility = View.VISIBLE
                    } else {
                        getViewDataBinding()!!.rvDeliveryInstructions.visibility = View.GONE
                    }

                    // The adapter is expected to hold defaultInstructions itself, since only a
                    // notify is sent here; it must be created before this runs.
                    defaultInstructionsAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }



    /********************************************************************/
    /*                        Time Slots                              */
    /******************************************************************/

    private fun fetchTimeSlots(){
        // Asks for today's slots for the current restaurant; both values are force-unwrapped and
        // throw if unset.
        getCartViewModel().executeTimeSlots(Application.RESTAURANT_ID!!, CommonFunctions.getToday()!!)
    }



}
