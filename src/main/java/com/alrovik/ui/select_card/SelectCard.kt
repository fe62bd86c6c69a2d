/*
 * Shows a bottom sheet listing the payment methods a user can pick, and hands the choice back to
 * its caller as a fragment result under "select_card". setupUI reads the arguments and
 * preferences, builds the adapter, requests the saved cards and listens for the add-card result.
 * setupObserver filters the returned cards by service type into savedCards. showMethods then
 * rebuilds paymentMethods from the restaurant's allowed methods plus those cards and refreshes the
 * adapter. Tapping a row either opens the add-card screen or sends that method as JSON and closes
 * the sheet; a second listener stores a default method.
 */
package com.alrovik.ui.select_card

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager

import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.PaymentMethodsAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.SavedCard
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.BottomsheetSelectCardBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.ui.payment.PaymentNavigator
import com.alrovik.ui.payment.PaymentViewModel
import com.alrovik.utils.EventObserver
import com.alrovik.utils.getCurrencySymbol
import com.alrovik.utils.noInternet
import com.alrovik.utils.paymentMethodLogo
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString

import dagger.hilt.android.AndroidEntryPoint

import java.lang.reflect.Type

@AndroidEntryPoint(BaseBottomSheetFragment::class)
class SelectCard : Hilt_SelectCard<BottomsheetSelectCardBinding, PaymentViewModel>(),
    PaymentNavigator {

    var loggedInUser: UserDetails? = null
    private var paymentMethodsAdapter: PaymentMethodsAdapter? = null
    /**
     * The adapter is given this same list object in setAdapter. showMethods clears and refills it
     * in place, so the adapter only needs notifyDataSetChanged and is never rebuilt.
     */
    private val paymentMethods = ArrayList<PaymentMethod>()
    /**
     * Holds only cards that passed the service-type filter. It is cleared on each successful load
     * and left untouched on an error, so an error rebuild reuses the last good cards.
     */
    private val savedCards = ArrayList<SavedCard>()
    /**
     * Filled once from the JSON argument; while it stays empty, showMethods uses its fallback of
     * cash plus every saved card.
     */
    private val restaurantPaymentMethods = ArrayList<PaymentMethod>()
    private var payableAmount: String? = ""
    /**
     * True when "from_credit" is set or any non-empty payable amount was passed; for example,
     * amount "12.50" alone makes it true. When true, the fallback list has no cash row, and the
     * adapter receives the same flag.
     */
    private var onlyCards = false
    private var dineIn = false
    private var defaultPaymentMethod: PaymentMethod? = null
    private var wallet_payment: String? = null
    private var dinein_wallet_payment: String? = null
    private val selectCardViewModel: PaymentViewModel by viewModels()
    /**
     * Registers this fragment as the navigator on every call before returning the fragment-scoped
     * view model.
     */
    override fun getViewModel(): PaymentViewModel {
        selectCardViewModel.setNavigator(this)
        return selectCardViewModel
    }

    override fun getBindingVariable(): Int {
        return 41
    }

    override fun getLayoutId(): Int {
        return R.layout.bottomsheet_select_card
    }

    override fun setupUI() {
        payableAmount = requireArguments().getString("payable_amount")
        onlyCards =
            requireArguments().getBoolean("from_credit") || payableAmount.toNonNullString().isNotEmpty()
        loggedInUser = myPreferences.getLoggedInUserDetails()
        defaultPaymentMethod = myPreferences.getDefaultPaymentMethod()
        dineIn = requireArguments().getBoolean("dineIn")
        wallet_payment = requireArguments().getString("wallet_payment")
        dinein_wallet_payment = requireArguments().getString("dinein_wallet_payment")
        // A TypeToken is needed because Gson cannot recover the element type of a generic
        // ArrayList at runtime without it.
        val type: Type = object : TypeToken<ArrayList<PaymentMethod?>?>() {}.type
        // The argument is optional; without it the list stays empty and showMethods takes its
        // fallback branch.
        if (requireArguments().getString("restaurant_payment_methods") != null) {
            restaurantPaymentMethods.addAll(Gson().fromJson(requireArguments().getString("restaurant_payment_methods"), type))
        }
        // The label is shown only for a non-empty amount, as the fixed prefix, then the currency
        // symbol, then the raw amount string.
        if (!payableAmount.isNullOrEmpty()) {
            viewDataBinding!!.txtAmount.visibility = View.VISIBLE
            viewDataBinding!!.txtAmount.text =
                "Total Payable Amount : " + getCurrencySymbol(myPreferences) + payableAmount
        }
        // Because the adapter holds the same paymentMethods list, rows filled before setAdapter
        // runs still appear once the adapter is attached.
        fetchCards()
        setAdapter()
        getDialogResult()
    }

    /**
     * The result arrives from the add-card screen under "add_card". A "Payment successful" status,
     * in any case, is passed on as "select_card" and this sheet closes; any other result reloads
     * the cards so a newly added card shows up.
     */
    private fun getDialogResult() {
        // The listener lives on the activity's fragment manager but is bound to
        // viewLifecycleOwner, so it is removed when this sheet's view is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "add_card", viewLifecycleOwner
        ) { requestKey, result ->
            if (result.getString("payment_status") != null && result.getString(
                    "payment_status"
                ).equals("Payment successful", ignoreCase = true)
            ) {
                val bundle = Bundle()
                bundle.putString(
                    "payment_status",
                    result.getString("payment_status")
                )
                // This result carries only "payment_status" and no "selected_card", so a receiver
                // of "select_card" has to check which key is present.
                requireActivity().supportFragmentManager.setFragmentResult(
                    "select_card", bundle
                )
                dismiss()
            } else {
                fetchCards()
            }
        }
    }

    private fun setAdapter() {
        // KeyPath("**") matches every layer, so the whole loading animation is tinted
        // restaurant_primary with SRC_ATOP.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"),
            LottieProperty.COLOR_FILTER
        ) {
            PorterDuffColorFilter(
                ContextCompat.getColor(requireActivity(), R.color.restaurant_primary),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        // The first listener handles picking a row; the second handles marking a method as the
        // default.
        paymentMethodsAdapter = PaymentMethodsAdapter(requireActivity(), paymentMethods, onlyCards, object :
                RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    if (data is PaymentMethod) {
                        // "add" is the synthetic row appended by showMethods. Any exception from
                        // navigate is caught and ignored, leaving the sheet open.
                        if (data.type.equals("add", ignoreCase = true)) {
                            try {
                                findNavController().navigate(
                                    SelectCardDirections.actionSelectCardToAddcard(true)
                                )
                            } catch (e: Exception) {
                            }
                        } else {
                            // Wallet and credit rows are sent only when balance is above zero. At
                            // zero, the toast is shown, and the dismiss below still closes the
                            // sheet with no result sent.
                            if ((data.type.equals(
                                    "wallet",
                                    ignoreCase = true
                                ) || data.type.equals("credit", ignoreCase = true))
                            ) {
                                if (data.balance > 0) {
                                    val bundle = Bundle()
                                    // The whole PaymentMethod is serialised, so card rows also
                                    // carry card_id, the Stripe customer and token ids, and the
                                    // expiry.
                                    bundle.putString("selected_card", Gson().toJson(data))
                                    requireActivity().supportFragmentManager.setFragmentResult(
                                        "select_card", bundle
                                    )
                                } else {
                                    "Insufficient balance, Please select other payment method".showToast(
                                        requireActivity()
                                    )
                                }
                            } else {
                                val bundle = Bundle()
                                bundle.putString("selected_card", Gson().toJson(data))
                                requireActivity().supportFragmentManager.setFragmentResult(
                                    "select_card", bundle
                                )
                            }
                            dismiss()
                        }
                    }
                }
            }, object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    // The cast throws for any non-PaymentMethod data. After saving, every row is
                    // redrawn.
                    myPreferences.saveDefaultPaymentMethod(data as PaymentMethod)
                    paymentMethodsAdapter?.notifyDataSetChanged()
                }
            })
        viewDataBinding!!.rvPaymentMethods.layoutManager = LinearLayoutManager(
            activity, LinearLayoutManager.VERTICAL, false
        )
        viewDataBinding!!.rvPaymentMethods.adapter = paymentMethodsAdapter
    }

    private fun fetchCards() {
        // If loggedInUser is null, Kotlin's toString on the null id passes the text "null" as the
        // user id.
        selectCardViewModel.executeGetCards(loggedInUser?.id.toString(), "1")
    }

    override fun setupObserver() {
        selectCardViewModel.lvGetCards.observe(this, EventObserver { resource ->
            when (resource.status) {
                // UI changes are posted to the main thread and skipped while the fragment has no
                // activity.
                Status.LOADING -> if (activity != null) requireActivity().runOnUiThread {
                    viewDataBinding!!.lodingView.visibility = View.VISIBLE
                }

                Status.SUCCESS -> {
                    if (activity != null) requireActivity().runOnUiThread {
                        viewDataBinding!!.lodingView.visibility = View.GONE
                    }
                    savedCards.clear()
                    // resource.data is cast without a check; a null list or a non-list value
                    // throws here.
                    for (card in (resource.data as ArrayList<SavedCard?>)) {
                        // When the current restaurant's business has connect_service set, a card
                        // is kept if its service_type is "connect" or "normal", ignoring case;
                        // otherwise only "normal" cards are kept. Any other type is dropped, and
                        // a null entry throws.
                        if (myPreferences.getCurrentRestaurantDetail() != null && myPreferences.getCurrentRestaurantDetail()?.business != null && myPreferences.getCurrentRestaurantDetail()?.business!!.connect_service) {
                            if (card!!.service_type.equals("connect", ignoreCase = true)) {
                                savedCards.add(card)
                            } else if (card.service_type.equals("normal", ignoreCase = true)) {
                                savedCards.add(card)
                            }
                        } else if (card!!.service_type.equals("normal", ignoreCase = true)) {
                            savedCards.add(card)
                        }
                    }
                    showMethods()
                }

                // After the toast, the list is still rebuilt from the previous savedCards, so cash
                // and add rows stay usable when loading fails. The no-internet screen is shown
                // only when the device is offline.
                Status.ERROR -> {
                    resource.message.showToast(requireActivity())
                    if (activity != null) requireActivity().runOnUiThread {
                        viewDataBinding!!.lodingView.visibility = View.GONE
                    }
                    showMethods()
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                }
            }
        })
    }

    /**
     * Restaurant mode builds rows only for the methods the restaurant sent; fallback mode lists
     * cash unless onlyCards, then every saved card. Both modes end by appending the add row and
     * notifying the adapter.
     */
    private fun showMethods() {
        paymentMethods.clear()
        if (restaurantPaymentMethods.size > 0) {
            for (paymentMethod in restaurantPaymentMethods) {
                // Method names match ignoring case. Cash is listed when android_status is "y", or,
                // in dine-in, also when dinein_android_status is "y". For example, dineIn true
                // with dinein "y" and android "n" lists "Pay at restaurant".
                if (paymentMethod.payment_method_name.equals("cod", ignoreCase = true)) {
                    var android_status = false
                    if (dineIn) {
                        if (paymentMethod.dinein_android_status.equals("y", ignoreCase = true)) {
                            android_status = true
                        }
                    }
                    if (paymentMethod.android_status.equals("y", ignoreCase = true)) {
                        android_status = true
                    }
                    if (android_status) {
                        val cod = PaymentMethod()
                        cod.type = "cod"
                        if (dineIn) {
                            cod.title = "Pay at restaurant"
                        } else {
                            cod.title = "Cash on delivery"
                        }
                        cod.method_logo = paymentMethodLogo(cod)
                        paymentMethods.add(cod)
                    }
                } else if (paymentMethod.payment_method_name.equals("stripe", ignoreCase = true)) {
                    var android_status = false
                    if (dineIn) {
                        if (paymentMethod.dinein_android_status.equals("y", ignoreCase = true)) {
                            android_status = true
                        }
                    }
                    if (paymentMethod.android_status.equals("y", ignoreCase = true)) {
                        android_status = true
                    }
                    if (android_status) {
                        for (card in savedCards) {
                            val stripe = PaymentMethod()
                            stripe.type = "Stripe"
                            stripe.title = "**** " + card.card_number
                            stripe.card_number = card.card_number
                            stripe.card_id = card.id
                            stripe.stripe_customer_id = card.stripe_customer_id
                            stripe.stripe_token_id = card.stripe_token_id
                            stripe.card_brand = card.card_brand
                            stripe.exp_month = card.exp_month
                            stripe.exp_year = card.exp_year
                            stripe.method_logo = paymentMethodLogo(stripe)
                            paymentMethods.add(stripe)
                        }
                    }
                } else if (paymentMethod.payment_method_name.equals("paypal", ignoreCase = true)) {
                    // PayPal starts from android_status, and in dine-in a dinein_android_status of
                    // "y" sets it to false, hiding the row.
                    var android_status = paymentMethod.android_status.equals("y", ignoreCase = true)
                    if (dineIn) {
                        if (paymentMethod.dinein_android_status.equals("y", ignoreCase = true)) {
                            android_status = false
                        }
                    }
                    if (android_status) {
                        val paypal = PaymentMethod()
                        paypal.type = "paypal"
                        paypal.title = "PayPal"
                        paypal.method_logo = paymentMethodLogo(paypal)
                        paymentMethods.add(paypal)
                    }
                } else if ((paymentMethod.payment_method_name.equals("wallet", ignoreCase = true) || paymentMethod.payment_method_name.equals("credit", ignoreCase = true)) && Application.openedRestaurantDetails != null && Application.openedRestaurantDetails!!.site_setting!!.wallet_available.equals(
                        "yes"
                    )
                ) {
                    // Wallet availability is evaluated but no wallet entry is listed
                    var android_status = false
                    if (dineIn) {
                        if (paymentMethod.dinein_android_status.equals("y", ignoreCase = true)) {
                            android_status = true
                        }
                    }
                    if (paymentMethod.android_status.equals("y", ignoreCase = true)) {
                        android_status = true
                    }
                }
            }

            if (wallet_payment.toNonNullString().isNotEmpty()){
                var android_status = false
                if (dineIn) {
                    if (dinein_wallet_payment.equals("yes",ignoreCase = true)){
                        android_status = true
                    }
                } else {
                    if (wallet_payment.equals("yes",ignoreCase = true)){
                        android_status = true
                    }
                }
            }

        }else {
            // Used only when the restaurant sent no methods, so every saved card is listed without
            // any enable check.
            if (!onlyCards) {
                val cod = PaymentMethod()
                cod.type = "cod"
                if (dineIn) {
                    cod.title = "Pay at restaurant"
                } else {
                    cod.title = "Cash on delivery"
                }
                // Here the cash icon is fixed rather than taken from paymentMethodLogo.
                cod.method_logo = R.drawable.icon_cod
                paymentMethods.add(cod)
            }
            for (card in savedCards) {
                val stripe = PaymentMethod()
                stripe.type = "stripe"
                stripe.title = "**** " + card.card_number
                stripe.card_number = card.card_number
                stripe.card_id = card.id
                stripe.stripe_customer_id = card.stripe_customer_id
                stripe.stripe_token_id = card.stripe_token_id
                stripe.card_brand = card.card_brand
                stripe.exp_month = card.exp_month
                stripe.exp_year = card.exp_year
                stripe.method_logo = paymentMethodLogo(stripe)
                paymentMethods.add(stripe)
            }
        }
        // Counts the filtered savedCards, not the card rows listed, so three kept cards hide the
        // add row even when Stripe is disabled in restaurant mode. Two cards still show it.
        if (savedCards.size < 3) {
            val add = PaymentMethod()
            add.type = "add"
            add.title = "Add payment type"
            paymentMethods.add(add)
        }
        // The safe call leaves the list filled but un-notified if the adapter does not exist yet.
        paymentMethodsAdapter?.notifyDataSetChanged()
    }

    /**
     * Both PaymentNavigator callbacks do nothing in this sheet.
     */
    override fun placeOrderClick() {}
    override fun ivCloseSplit() {}
}
