package com.alrovik.ui.cart

import android.view.View
import androidx.core.content.ContextCompat
import com.alrovik.R
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentCartCheckoutBinding
import com.alrovik.ui.base.Application
import com.alrovik.utils.getCurrencySymbol
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CartCheckout : Hilt_CartCheckout<FragmentCartCheckoutBinding, CartViewModel>(),
        CartNavigator {

    private var cartServiceFee = 0f
    private var cartDeliveryFee = 0f
    private var cartTotal = 0f
    private var cartDiscount = 0f
    private var cartRewardDiscount = 0f
    private var cartTip = 0f
    private var cartCharity = 0f
    private var voucherDiscount = 0f
    private var voucherApplied = false
    private var appliedVoucher: RestaurantVoucher? = null
    private var paymentMethod: PaymentMethod? = null
    private var cartRedeem = 0f
    private var appliedRewards: Rewards? = null
    private var restaurant: BusinessRestaurant? = null
    private var flatOfferMode = false
    /**
     * Recomputes the reward discount, combined discount and grand total, drops a payment method
     * the wallet cannot cover, places the order if one was requested, then refreshes every summary
     * row. Any exception is printed and swallowed, so a null binding, user or restaurant leaves
     * the screen partly updated rather than crashing.
     */
    private fun showCalculatedAmountsAndMoveNext() {
        try {
            val redeem = viewDataBinding!!.cbRedeem.isChecked
            // The reward amount only counts while the redeem box is ticked and a reward is held,
            // so unticking removes it on the next recalculation.
            cartRewardDiscount = if (redeem && appliedRewards != null) cartRedeem else 0.00f
            // Voucher and offer amounts stack; the guard only keeps the result at 0 when neither
            // is positive.
            cartDiscount = if (voucherDiscount > 0 || cartOffer > 0) voucherDiscount + cartOffer else 0f
            if (orderType == 1)
                // Only order type 1 adds the tip and the delivery fee; every other type ignores
                // both even when they are non-zero. Example: subtotal 20, tip 2, delivery 3,
                // service 1, discount 5, reward 0, charity 0.5 gives 21.5 for type 1 and 16.5
                // otherwise.
                cartTotal = cartSubtotal + cartTip + cartDeliveryFee + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity
            else
                cartTotal = cartSubtotal + cartServiceFee - cartDiscount - cartRewardDiscount + cartCharity

            // Wallet validation
            if (loggedInUser!!.wallet_amount < cartTotal) {
                // When the wallet balance is below the new total, a selected credit or wallet
                // method is cleared, forcing the user to choose again; other methods are kept.
                if (paymentMethod != null) {
                    if (paymentMethod!!.type.equals("credit", ignoreCase = true)) {
                        paymentMethod = null
                    } else {
                        if (paymentMethod!!.type.equals("wallet", ignoreCase = true)) {
                            paymentMethod = null
                        }
                    }
                }
            }
            // The flag is cleared before createOrder so a later recalculation cannot place the
            // same order twice. It stays set if validation fails, so the next recalculation
            // retries.
            if (moveToNext) {
                if (isValidOrder()) {
                    moveToNext = false
                    createOrder()
                }
            }
            // The text updates run on the UI thread, so this method may be called from a
            // background callback; they are skipped entirely once the fragment is detached.
            if (activity != null) {
                requireActivity().runOnUiThread {
                    viewDataBinding!!.tvSubtotal.text =
                            Application.getCurrencySymbol() + Application.format(cartSubtotal)
                    viewDataBinding!!.tvServiceFee.text =
                            Application.getCurrencySymbol() + Application.format(
                                    cartServiceFee
                            )
                    viewDataBinding!!.tvDeliveryFee.text =
                            Application.getCurrencySymbol() + Application.format(
                                    cartDeliveryFee
                            )
                    if (voucherApplied) {
                        if (appliedVoucher!!.offer_mode.equals("percentage", ignoreCase = true)) viewDataBinding!!.tvDiscountTitle.text = String.format(
                                "Discount (%s%%)",
                                Application.format(appliedVoucher!!.offer_value)
                        ) else viewDataBinding!!.tvDiscountTitle.text =
                                "Discount (" + Application.getCurrencySymbol() + Application.format(
                                        appliedVoucher!!.offer_value
                                ) + ")"
                    } else {
                        // Without a voucher the title shows the store offer. In flat mode the
                        // value is shown as a currency amount, otherwise as a percentage.
                        if (offerPercentage > 0) {
                            if (flatOfferMode) viewDataBinding!!.tvDiscountTitle.text =
                                    "Discount (" + Application.getCurrencySymbol() + Application.format(
                                            offerPercentage
                                    ) + ")" else viewDataBinding!!.tvDiscountTitle.text = String.format(
                                    "Discount (%s%%)",
                                    offerPercentage
                                )
                        } else {
                            // This branch shows the combined discount amount as the title value,
                            // so a non-flat offer displays that amount with a percent sign.
                            if (cartDiscount > 0) {
                                if (flatOfferMode) viewDataBinding!!.tvDiscountTitle.text =
                                        "Discount (" + Application.getCurrencySymbol() + Application.format(
                                                cartDiscount
                                        ) + ")" else viewDataBinding!!.tvDiscountTitle.text = String.format(
                                        "Discount (%s%%)",
                                        cartDiscount
                                )
                            }
                        }
                    }
                    viewDataBinding!!.tvDiscount.text = "-" + Application.getCurrencySymbol() + Application.format(cartDiscount)
                    viewDataBinding!!.tvRewardDiscount.text =
                            "-" + Application.getCurrencySymbol() + Application.format(
                                    cartRewardDiscount
                            )
                    // The charity row needs both a positive amount and the ticked box; the amount
                    // alone does not show it.
                    if (cartCharity > 0 && viewDataBinding!!.cbCharity.isChecked) {
                        viewDataBinding!!.llCharityTitle.setVisibility(View.VISIBLE)
                        viewDataBinding!!.tvCharityMessageTitle.text = viewDataBinding!!.cbCharity.text.toString()
                        viewDataBinding!!.tvCharityAmountTitle.text =
                                "${getCurrencySymbol(myPreferences)}${Application.format(
                                        cartCharity
                                )}"
                    } else
                        viewDataBinding!!.llCharityTitle.setVisibility(View.GONE)
                    // The tip row is hidden when the restaurant disables tips, even if a tip
                    // amount is still stored.
                    if (restaurant!!.driver_tip) {
                        if (cartTip > 0) {
                            viewDataBinding!!.llDriverTip.setVisibility(View.VISIBLE)
                            viewDataBinding!!.tvDriverTipAmount.text =
                                    Application.getCurrencySymbol() + Application.format(
                                            cartTip
                                    )
                        } else viewDataBinding!!.llDriverTip.setVisibility(View.GONE)
                    } else viewDataBinding!!.llDriverTip.setVisibility(View.GONE)
                    if (cartDiscount > 0) viewDataBinding!!.llDiscount.setVisibility(View.VISIBLE) else viewDataBinding!!.llDiscount.setVisibility(
                            View.GONE
                    )
                    if (cartRewardDiscount > 0) viewDataBinding!!.llRewardDiscount.setVisibility(View.VISIBLE) else viewDataBinding!!.llRewardDiscount.setVisibility(
                            View.GONE
                    )
                    if (cartDeliveryFee > 0) viewDataBinding!!.llDeliveryFee.setVisibility(View.VISIBLE) else viewDataBinding!!.llDeliveryFee.setVisibility(
                            View.GONE
                    )
                    if (cartServiceFee > 0) viewDataBinding!!.llServiceCharge.setVisibility(View.VISIBLE) else viewDataBinding!!.llServiceCharge.setVisibility(
                            View.GONE
                    )
                    try {
                        // A total of zero or less hides the place-order button and shows 0.00
                        // instead of a negative value. Errors from getCartTotal are ignored here,
                        // but the call below is outside this guard.
                        if (getCartTotal() > 0) {
                            viewDataBinding!!.llPlaceOrder.setVisibility(View.VISIBLE)
                            viewDataBinding!!.tvTotal.text =
                                    Application.getCurrencySymbol() + Application.format(getCartTotal())
                        } else {
                            viewDataBinding!!.llPlaceOrder.setVisibility(View.GONE)
                            viewDataBinding!!.tvTotal.text = Application.getCurrencySymbol() + "0.00"
                        }
                    } catch (ignored: Exception) {
                    }
                    viewDataBinding!!.tvOrderTotal.text = "Total: " + Application.getCurrencySymbol() + Application.format(getCartTotal())

                    // Voucher management
                    if (voucherApplied) {
                        viewDataBinding!!.etPromocode.isEnabled = false
                        viewDataBinding!!.btnApplyPromocode.background =
                                ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_button_red_filled)
                        viewDataBinding!!.btnApplyPromocode.setTextColor(ContextCompat.getColor(
                                requireActivity(),
                                R.color.white
                        ))
                        viewDataBinding!!.btnApplyPromocode.text = "Remove"
                        viewDataBinding!!.etPromocode.hint = appliedVoucher!!.voucher_code
                    } else {
                        viewDataBinding!!.etPromocode.isEnabled = true
                        viewDataBinding!!.etPromocode.setText("")
                        viewDataBinding!!.btnApplyPromocode.background =
                                ContextCompat.getDrawable(requireActivity(), R.drawable.rounded_button_white_filled)
                        viewDataBinding!!.btnApplyPromocode.setTextColor(ContextCompat.getColor(
                                requireActivity(),
                                R.color.black
                        ))
                        viewDataBinding!!.btnApplyPromocode.text = "Apply"
                        viewDataBinding!!.etPromocode.hint = "Promo code... "
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * These values are shared by every instance of this screen and outlive it, so they carry over
     * between openings unless reset elsewhere.
     */
    companion object {
        internal var loggedInUser: UserDetails? = null
        private var orderType = 0
        private var moveToNext = false
        private var cartSubtotal = 0f
        private var offerPercentage = 0f
        private var cartOffer = 0f
    }
}
