/*
 * Drives checkout from the creator bundle to a placed order through chained PaymentViewModel
 * requests: lvCreateOrder, then for a card lvCreatePaymentIntent and Stripe's confirmation, then
 * lvOrderPaid. Between these steps the fragment holds the chosen method, the created order and the
 * Stripe instance, so a failed card charge can be retried on the same order. The button stays
 * disabled from the tap until a failure enables it again.
 */
package com.alrovik.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.PlacedOrder
import com.alrovik.databinding.FragmentPaymentBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.getCurrencySymbol
import com.alrovik.utils.showToast
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plainest payment screen: the cart's order bundle ("creator"), its total and the chosen way to
 * pay (SelectCard's "select_card" result, first the saved default). Place order creates the order on
 * the server; a card is then charged through Stripe and the order marked paid; once placed (cash) or
 * paid (card) the cart is emptied and the order's tracking opens.
 */
@AndroidEntryPoint(BaseFragment::class)
class Payment : Hilt_Payment<FragmentPaymentBinding, PaymentViewModel>(), PaymentNavigator {

    private val paymentViewModel: PaymentViewModel by viewModels()
    private lateinit var creator: Bundle
    private var selectedMethod: PaymentMethod? = null
    /**
     * Set once the server creates the order; while set, placeOrderClick charges this order again
     * instead of creating another.
     */
    private var placedOrder: PlacedOrder? = null
    /**
     * Kept so onActivityResult hands the result to the instance that started confirmPayment.
     */
    private var stripe: Stripe? = null

    override fun getViewModel(): PaymentViewModel {
        paymentViewModel.setNavigator(this)
        return paymentViewModel
    }

    override fun getBindingVariable(): Int = 41

    override fun getLayoutId(): Int = R.layout.fragment_payment

    override fun setupUI() {
        // Without a creator bundle the total reads 0 and Place order stops at the empty-cart
        // check.
        creator = requireArguments().getBundle("creator") ?: Bundle()
        viewDataBinding!!.tvTotal.text = "Total: " + getCurrencySymbol(myPreferences) + Application.format(creator.getFloat("order_total"))
        // Only when nothing is chosen yet, so a method picked through select_card survives another
        // setupUI call.
        if (selectedMethod == null) selectedMethod = myPreferences.getDefaultPaymentMethod()
        showMethod()
        viewDataBinding!!.llPaymentMethod.setOnClickListener {
            findNavController().navigate(
                PaymentDirections.actionPaymentToSelectCard(
                    creator.getBoolean("dineIn"), creator.getString("wallet_payment"),
                    creator.getString("dinein_wallet_payment"), creator.getString("restaurant_payment_methods")
                )
            )
        }
        // Bound to the view's lifecycle, so the listener goes with the view; a result without
        // selected_card leaves the choice as it was.
        requireActivity().supportFragmentManager.setFragmentResultListener("select_card", viewLifecycleOwner) { _, result ->
            result.getString("selected_card")?.let {
                selectedMethod = Gson().fromJson(it, PaymentMethod::class.java)
                showMethod()
            }
        }
    }

    private fun showMethod() {
        viewDataBinding!!.tvPaymentMethod.text = selectedMethod?.title ?: getString(R.string.select_payment_method)
    }

    /**
     * Case-insensitive; a null method or type gives false.
     */
    private fun isCard() = selectedMethod?.type.equals("stripe", ignoreCase = true)

    override fun placeOrderClick() {
        val method = selectedMethod
        // Only stripe or cod, in any letter case, may go on; any other type counts as no choice.
        if (method == null || !(isCard() || method.type.equals("cod", ignoreCase = true))) {
            "Please select payment method".showToast(requireActivity())
            return
        }
        // carts is a JSON array string; a missing one is read as [] and stops here.
        if (Gson().fromJson(creator.getString("carts") ?: "[]", JsonArray::class.java).size() == 0) {
            "Your cart is empty".showToast(requireActivity())
            return
        }
        // Disabled before any request, so a second tap cannot send another; only failed() enables
        // it again.
        viewDataBinding!!.btnPlaceOrder.isEnabled = false
        val order = placedOrder
        if (order != null) {
            // the order was placed and its card payment failed: pay it again
            payByCard(order)
            return
        }
        val fields = HashMap<String, String>()
        for (key in creator.keySet()) {
            @Suppress("DEPRECATION")
            val value = creator.get(key)
            // Every non-null entry goes as its text: a Float order_total of 12.5 becomes 12.5, a
            // Boolean true becomes true.
            if (value != null) fields[key] = value.toString()
        }
        fields["payment_method"] = if (isCard()) "stripe" else "cod"
        if (isCard()) fields["card_id"] = method.card_id.toString()
        paymentViewModel.executeCreateOrder(fields)
    }

    private fun payByCard(order: PlacedOrder) {
        // Reached only when isCard() held, so selectedMethod is set; order.id must be non-null.
        paymentViewModel.executeCreatePaymentIntent(order.id!!, selectedMethod!!.stripe_token_id.toString(), selectedMethod!!.stripe_customer_id.toString())
    }

    override fun setupObserver() {
        paymentViewModel.lvCreateOrder.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> {
                    progressDialog.dismiss()
                    // Stored before branching, so a later failed card charge retries on this
                    // order.
                    placedOrder = it.data
                    if (isCard()) payByCard(it.data!!) else orderPlaced(it.data!!)
                }
                Status.ERROR -> failed(it.message)
            }
        }
        paymentViewModel.lvCreatePaymentIntent.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> {
                    // The progress dialog stays up through Stripe's confirmation until lvOrderPaid
                    // or failed() dismisses it. The server's payment_intent_id goes in as the
                    // client secret, the second parameter of createWithPaymentMethodId.
                    val params = ConfirmPaymentIntentParams.createWithPaymentMethodId(selectedMethod!!.stripe_token_id!!, it.data!!.payment_intent_id!!)
                    // A missing publishable key is passed as an empty string.
                    stripe = Stripe(requireActivity(), Application.getStripePublishKey() ?: "")
                    stripe!!.confirmPayment(this, params)
                }
                Status.ERROR -> failed(it.message)
            }
        }
        paymentViewModel.lvOrderPaid.observe(this) {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> {
                    progressDialog.dismiss()
                    orderPlaced(it.data!!)
                }
                Status.ERROR -> failed(it.message)
            }
        }
    }

    private fun failed(message: String?) {
        progressDialog.dismiss()
        viewDataBinding!!.btnPlaceOrder.isEnabled = true
        message.showToast(requireActivity())
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Nothing happens when no confirmation was started here.
        stripe?.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                // The fragment may be detached by the time Stripe answers.
                if (activity == null) return
                // Any other status fails with placedOrder kept, so the next tap retries the
                // charge.
                if (result.intent.status === StripeIntent.Status.Succeeded) {
                    // The intent's id is sent as the transaction id.
                    paymentViewModel.executeOrderPaid(placedOrder!!.id!!, result.intent.id.toString())
                } else {
                    failed("Card authentication failed, Please retry")
                }
            }

            override fun onError(e: Exception) {
                if (activity != null) failed("Payment request failed")
            }
        })
    }

    /** Empties the Room cart, then opens the new order's tracking. */
    private fun orderPlaced(order: PlacedOrder) {
        // Runs in the view's scope: the clearing runs on IO and the navigation back on the main
        // thread, and both stop if the view is destroyed first. A null database skips the clearing
        // but still navigates.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { Application.appDatabase?.cartDao()?.nukeTable() }
            findNavController().navigate(PaymentDirections.actionPaymentToTrackOrder(order.id!!, true))
        }
    }

    /**
     * The click has no action on this screen.
     */
    override fun ivCloseSplit() {}
}
