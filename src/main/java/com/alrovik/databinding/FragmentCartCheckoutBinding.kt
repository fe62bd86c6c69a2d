/*
 * Gathers the checkout screen's views from the root once at construction. These cover the delivery
 * and pickup choice, address block, date, instructions, cart items, promo code, tip, charity,
 * rewards, payment and the price breakdown. Given id 8 and a CartViewModel, setVariable turns ten
 * clickable views into calls on that view model, each without arguments. The promo, instruction
 * and tip inputs get no listener here, so their values reach the view model only through other
 * code that reads these fields. Calling setVariable again with a new view model replaces all ten
 * listeners.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.cart.CartViewModel

class FragmentCartCheckoutBinding(root: View) : ViewDataBinding(root) {
    /**
     * setVariable does not wire this arrow; any back action on it has to be attached by whoever
     * holds the binding.
     */
    val ivCartBackArrow: ImageView = root.findViewById(R.id.ivCartBackArrow)
    val tvUserName: TextView = root.findViewById(R.id.tvUserName)
    /**
     * The loading, no-data and data containers are plain fields here; this class never changes
     * their visibility.
     */
    val llLoading: LinearLayout = root.findViewById(R.id.llLoading)
    val loadingAnim: LottieAnimationView = root.findViewById(R.id.loadingAnim)
    val llNoData: LinearLayout = root.findViewById(R.id.llNoData)
    val llData: LinearLayout = root.findViewById(R.id.llData)
    val llTopCustomDelivery: LinearLayout = root.findViewById(R.id.llTopCustomDelivery)
    /**
     * A tap runs llCustomDeliveryClick() once setVariable(8, ...) has been called. The icon and
     * texts that follow get no listener of their own here.
     */
    val llCustomDelivery: LinearLayout = root.findViewById(R.id.llCustomDelivery)
    val ivCustomDelivery: ImageView = root.findViewById(R.id.ivCustomDelivery)
    val tvCustomDelivery: TextView = root.findViewById(R.id.tvCustomDelivery)
    val tvCustomSubDelivery: TextView = root.findViewById(R.id.tvCustomSubDelivery)
    val llTopCustomPickup: LinearLayout = root.findViewById(R.id.llTopCustomPickup)
    /**
     * Follows the same pattern as llCustomDelivery, but calls llCustomPickupClick().
     */
    val llCustomPickup: LinearLayout = root.findViewById(R.id.llCustomPickup)
    val ivCustomPickup: ImageView = root.findViewById(R.id.ivCustomPickup)
    val tvCustomPickup: TextView = root.findViewById(R.id.tvCustomPickup)
    val tvCustomSubPickup: TextView = root.findViewById(R.id.tvCustomSubPickup)
    val llAddress: LinearLayout = root.findViewById(R.id.llAddress)
    val tvAddressUsername: TextView = root.findViewById(R.id.tvAddressUsername)
    val tvAddress: TextView = root.findViewById(R.id.tvAddress)
    val tvZipcode: TextView = root.findViewById(R.id.tvZipcode)
    val tvNotDeliverable: TextView = root.findViewById(R.id.tvNotDeliverable)
    val pbAddress: ProgressBar = root.findViewById(R.id.pbAddress)
    /**
     * A tap calls selectAddress(). The address texts and pbAddress above are never set or shown by
     * this class.
     */
    val tvChangeLocation: TextView = root.findViewById(R.id.tvChangeLocation)
    /**
     * The date row is the click target for selectDateClick(); tvDeliveryDate itself is not wired.
     */
    val llDeliveryDate: LinearLayout = root.findViewById(R.id.llDeliveryDate)
    val tvOrderDateLabel: TextView = root.findViewById(R.id.tvOrderDateLabel)
    val tvDeliveryDate: TextView = root.findViewById(R.id.tvDeliveryDate)
    val llDeliveryInstructions: LinearLayout = root.findViewById(R.id.llDeliveryInstructions)
    val rvDeliveryInstructions: RecyclerView = root.findViewById(R.id.rvDeliveryInstructions)
    /**
     * Neither instruction field has a text watcher here, so typed text is not pushed anywhere by
     * this binding.
     */
    val etDeliveryInstructions: EditText = root.findViewById(R.id.etDeliveryInstructions)
    val etOrderInstruction: EditText = root.findViewById(R.id.etOrderInstruction)
    val rvCartItems: RecyclerView = root.findViewById(R.id.rvCartItems)
    val tvEditOrder: TextView = root.findViewById(R.id.tvEditOrder)
    val llSelectProducts: LinearLayout = root.findViewById(R.id.llSelectProducts)
    val tvSelectProducts: TextView = root.findViewById(R.id.tvSelectProducts)
    /**
     * The apply button's click calls btnApplyPromocode() with no argument, so the binding does not
     * hand over the code typed here.
     */
    val etPromocode: EditText = root.findViewById(R.id.etPromocode)
    val btnApplyPromocode: Button = root.findViewById(R.id.btnApplyPromocode)
    val tvViewVouchers: TextView = root.findViewById(R.id.tvViewVouchers)
    val llTip: LinearLayout = root.findViewById(R.id.llTip)
    /**
     * No change listener is set on rgTip or on the checkboxes below, so this class never sees a
     * tip, charity or redeem selection.
     */
    val rgTip: RadioGroup = root.findViewById(R.id.rgTip)
    val rbNo: RadioButton = root.findViewById(R.id.rbNo)
    val rb1: RadioButton = root.findViewById(R.id.rb1)
    val rb2: RadioButton = root.findViewById(R.id.rb2)
    val rbCustom: RadioButton = root.findViewById(R.id.rbCustom)
    val llCharity: LinearLayout = root.findViewById(R.id.llCharity)
    val cbCharity: CheckBox = root.findViewById(R.id.cbCharity)
    val tvCharityAmount: TextView = root.findViewById(R.id.tvCharityAmount)
    val llEarn: LinearLayout = root.findViewById(R.id.llEarn)
    val tvEarn: TextView = root.findViewById(R.id.tvEarn)
    val llRedeem: LinearLayout = root.findViewById(R.id.llRedeem)
    val cbRedeem: CheckBox = root.findViewById(R.id.cbRedeem)
    val tvRedeemPoints: TextView = root.findViewById(R.id.tvRedeemPoints)
    val animationRedeemLoading: LottieAnimationView = root.findViewById(R.id.animationRedeemLoading)
    val llPaymentMethod: LinearLayout = root.findViewById(R.id.llPaymentMethod)
    val llSplitWalletMethod: LinearLayout = root.findViewById(R.id.llSplitWalletMethod)
    /**
     * A tap here calls ivCloseSplitClick() on the bound view model.
     */
    val ivCloseSplit: TextView = root.findViewById(R.id.ivCloseSplit)
    val tvSubtotal: TextView = root.findViewById(R.id.tvSubtotal)
    val llServiceCharge: LinearLayout = root.findViewById(R.id.llServiceCharge)
    val tvServiceFee: TextView = root.findViewById(R.id.tvServiceFee)
    val llDeliveryFee: LinearLayout = root.findViewById(R.id.llDeliveryFee)
    val tvDeliveryFee: TextView = root.findViewById(R.id.tvDeliveryFee)
    val llSurcharges: LinearLayout = root.findViewById(R.id.llSurcharges)
    val rvSurchages: RecyclerView = root.findViewById(R.id.rvSurchages)
    val llDiscount: LinearLayout = root.findViewById(R.id.llDiscount)
    val tvDiscountTitle: TextView = root.findViewById(R.id.tvDiscountTitle)
    val tvDiscount: TextView = root.findViewById(R.id.tvDiscount)
    val llRewardDiscount: LinearLayout = root.findViewById(R.id.llRewardDiscount)
    val tvRewardDiscount: TextView = root.findViewById(R.id.tvRewardDiscount)
    val llDriverTip: LinearLayout = root.findViewById(R.id.llDriverTip)
    val tvDriverTipAmount: TextView = root.findViewById(R.id.tvDriverTipAmount)
    val llCharityTitle: LinearLayout = root.findViewById(R.id.llCharityTitle)
    val tvCharityMessageTitle: TextView = root.findViewById(R.id.tvCharityMessageTitle)
    val tvCharityAmountTitle: TextView = root.findViewById(R.id.tvCharityAmountTitle)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    /**
     * This row carries the placeOrderClick() listener. tvOrderTotal gets none from this class.
     */
    val llPlaceOrder: LinearLayout = root.findViewById(R.id.llPlaceOrder)
    val tvOrderTotal: TextView = root.findViewById(R.id.tvOrderTotal)

    /**
     * For example, setVariable(8, cartViewModel) sets ten listeners and returns true.
     * setVariable(7, cartViewModel) returns false and leaves every view as it was. A null value
     * with id 8 makes the cast throw.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 8) return false
        val viewModel = value as CartViewModel
        // Each lambda captures this viewModel, so the views keep it referenced until another
        // setVariable(8, ...) replaces the listeners.
        llCustomPickup.setOnClickListener { viewModel.llCustomPickupClick() }
        llCustomDelivery.setOnClickListener { viewModel.llCustomDeliveryClick() }
        tvChangeLocation.setOnClickListener { viewModel.selectAddress() }
        llDeliveryDate.setOnClickListener { viewModel.selectDateClick() }
        llPlaceOrder.setOnClickListener { viewModel.placeOrderClick() }
        ivCloseSplit.setOnClickListener { viewModel.ivCloseSplitClick() }
        btnApplyPromocode.setOnClickListener { viewModel.btnApplyPromocode() }
        tvViewVouchers.setOnClickListener { viewModel.voucherListClick() }
        tvEditOrder.setOnClickListener { viewModel.editOrderClick() }
        llSelectProducts.setOnClickListener { viewModel.selectProductsClick() }
        return true
    }
}
