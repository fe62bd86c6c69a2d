/*
 * Shows the receipt for one order and lets the customer rate it. The order id and flags come from
 * the fragment arguments; fetchOrderDetails asks ReceiptViewModel to load the order, and the
 * lvGetOrderReceipt observer stores the result in orderDetails, refills the surcharge list and
 * calls updateViews, which rebuilds every label from that one object. Reloads come from pull to
 * refresh, from a local broadcast received between onResume and onStop, and from the end of the
 * review-submitted animation. Ratings go from openReviewDialog through sendrating to the view
 * model, and lvSendRatings drives the progress dialog and the success animation.
 */
package com.alrovik.ui.order_receipt

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.OrderHistoryCartAdapter
import com.alrovik.data.adapter.SurchargesAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.HistoryCart
import com.alrovik.data.model.OrderDetail
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.Surcharges
import com.alrovik.databinding.FragmentOrderReceiptBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.Application.Companion.currencySymbol
import com.alrovik.ui.base.Application.Companion.format
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators.isNullOrEmpty
import com.alrovik.utils.noInternet
import com.alrovik.utils.paymentMethodLogo
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint

/**
 * Implements OrderReceiptNavigator so the view model can call addReviewClick back on this
 * fragment; all state below lives only as long as this fragment instance.
 */
@AndroidEntryPoint(BaseFragment::class)
class OrderReceipt : Hilt_OrderReceipt<FragmentOrderReceiptBinding, ReceiptViewModel>(),OrderReceiptNavigator {

    /**
     * Fragment-scoped view model; getViewModel hands this same instance to the base class after
     * attaching the fragment as its navigator.
     */
    private val receiptViewModel by viewModels<ReceiptViewModel>()
    /**
     * Required in practice: fetchOrderDetails and sendrating dereference it with !!, so an
     * argument bundle without orderId makes them throw.
     */
    private var orderId:String? = null
    private var cartAdapter: OrderHistoryCartAdapter? = null
    /**
     * Backing list owned by cartAdapter; it is cleared and refilled in place, never replaced, so
     * the adapter keeps pointing at the current rows.
     */
    private val carts = ArrayList<HistoryCart>()
    private var surchangesAdapter: SurchargesAdapter? = null
    /**
     * Last order loaded; null until the first successful response, and while null updateViews
     * returns without touching any view.
     */
    private var orderDetails : OrderDetail? = null
    /**
     * True until the first successful load has been rendered; together with shouldRate it opens
     * the review dialog once on arrival rather than on every refresh.
     */
    private var firstTime = true
    private var isDineIn = false
    private var shouldRate = false
    /**
     * Same in-place contract as carts, for surchangesAdapter; updateViews also reads its size to
     * show or hide the surcharge section.
     */
    private var surchargesItems = ArrayList<Surcharges>()
    private var OrderPlace = false

    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Attaches this fragment as navigator each time the base class asks, so view model callbacks
     * such as addReviewClick land here.
     */
    override fun getViewModel(): ReceiptViewModel {
        receiptViewModel.setNavigator(this)
        return receiptViewModel
    }


    override fun getBindingVariable() = 32

    override fun getLayoutId() = R.layout.fragment_order_receipt

    /**
     * Arguments are read first because fetchOrderDetails needs orderId. The updateViews call here
     * runs before any data exists, so it only returns; the real render comes from the observer.
     * Both the observer and updateViews dereference the adapters with !!, so setAdapter must have
     * run before the first response is rendered.
     */
    override fun setupUI() {
        getArgumentsData()
        fetchOrderDetails()
        updateViews()

        viewDataBinding!!.included.tvScreenTitle.text = "Receipt"
        viewDataBinding!!.included.tvScreenTitle.visibility = View.VISIBLE

        // pull to refresh reloads the order
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
                fetchOrderDetails()
        }
        setAdapter()

        viewDataBinding!!.included.llBackArrow.setOnClickListener {
            requireActivity().onBackPressed()
        }

        // The receiver is only created here; onResume registers it and onStop removes it.
        // Broadcasts without a true refresh extra are ignored.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // reload when the push asks for a refresh
                if (intent.getBooleanExtra("refresh", false)) {
                    fetchOrderDetails()

                }
            }
        }

    }

    private fun setAdapter() {

        viewDataBinding!!.rvCartItems.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        cartAdapter = OrderHistoryCartAdapter(carts)
        viewDataBinding!!.rvCartItems.isNestedScrollingEnabled = false
        viewDataBinding!!.rvCartItems.adapter = cartAdapter

        // surcharges list
        surchangesAdapter = SurchargesAdapter(requireActivity(), 2, surchargesItems)
        viewDataBinding!!.rvSurchages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        viewDataBinding!!.rvSurchages.adapter = surchangesAdapter

    }

    /**
     * Missing boolean keys read as false, so without explicit flags the screen treats the order as
     * not dine-in and never opens the rating dialog on its own; a missing orderId stays null.
     */
    private fun getArgumentsData() {
        orderId = requireArguments().getString("orderId")
        isDineIn = requireArguments().getBoolean("is_dinein")
        shouldRate = requireArguments().getBoolean("shouldRate")
        OrderPlace = requireArguments().getBoolean("order_place")
    }

    /**
     * Both observers use this fragment as lifecycle owner. LiveData delivers on the main thread,
     * so the runOnUiThread wrappers run their blocks immediately; the activity checks skip view
     * work when the fragment is detached.
     */
    override fun setupObserver() {

        receiptViewModel.lvGetOrderReceipt.observe(this) { resource ->
            when (resource.status) {
                // While loading, the whole receipt is hidden behind the refresh spinner, so
                // refreshing an order already on screen also blanks it until the result arrives.
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.nestedScrollView.visibility=View.GONE
                        }
                    }
                }
                Status.SUCCESS -> {

                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            viewDataBinding!!.nestedScrollView.visibility=View.VISIBLE
                        }
                    }

                    // Anything thrown while rendering, such as a null status reaching the !! in
                    // updateViews, is printed and dropped; the screen keeps whatever parts were
                    // already updated, and firstTime stays true.
                    try {

                        orderDetails = resource.data

                        // Surcharges are replaced only when the response has a non-empty list; a
                        // null or empty list leaves the previous items, and with them the
                        // surcharge section, as they were.
                        if (orderDetails!!.surcharges!=null){
                            if (orderDetails!!.surcharges!!.size>0){
                                surchargesItems.clear()
                                surchargesItems.addAll(orderDetails!!.surcharges!!)
                                surchangesAdapter!!.notifyDataSetChanged() }
                        }

                        updateViews()

                        // Cleared only after updateViews, so the review-dialog check inside it
                        // still sees the first load.
                        firstTime = false

                    } catch (e: Exception) {

                        e.printStackTrace()
                    }
                }
                // Errors only stop the spinner; the receipt stays hidden if this followed a
                // LOADING state, and the offline notice appears only when no connection is
                // detected.
                Status.ERROR -> {

                    if (activity != null) {
                        requireActivity().runOnUiThread {

                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }

                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)

                    }
                }
                else -> {

                }
            }
        }

        // Rating submission: a blocking progress dialog while sending, the success animation on
        // success, and on error the server message as a toast, preceded by the offline notice when
        // there is no connection.
        receiptViewModel.lvSendRatings.observe(this, EventObserver { resource ->

            when (resource.status) {

                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {

                            progressDialog.show()
                        }
                    }

                }

                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.hide()
                        }
                    }
                    showReviewDone()
                }

                // error from server
                Status.ERROR -> {

                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            progressDialog.hide()
                        }
                    }


                    if (!CommonFunctions.isConnected(activity)) {

                        noInternet(activity)


                    }
                    showToast(resource.message, requireActivity())

                }
                else -> {

                }
            }
        })


    }

    /**
     * Non-cancelable dialog that closes itself only when the Lottie animation ends; it then
     * reloads the order so the add-review link can hide once the new review is on the order.
     */
    private fun showReviewDone() {
        var builder = AlertDialog.Builder(requireActivity())
        var alertDialog: AlertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_order_placed, null)
        val tvmessage = view.findViewById<TextView>(R.id.tvMessage)
        val animation = view.findViewById<LottieAnimationView>(R.id.animation_view)
        animation.setAnimation(R.raw.review_star)
        tvmessage.text = "Review submitted successfully"

        animation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                alertDialog.dismiss()
                fetchOrderDetails()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        alertDialog.show()

    }

    /**
     * Runs after every successful load; lists are cleared before refilling, so repeated calls do
     * not duplicate rows, and each branch sets both a text and a visibility.
     */
    private fun updateViews() {

        if (orderDetails != null){

            // Collects the payment type and, on the card branch, the brand; it becomes the logo at
            // the end of this method.
            var method = PaymentMethod()
            method.type = orderDetails!!.payment_method

            viewDataBinding!!.tvTitle.text = String.format(CommonFunctions.formatTimestampZulu(orderDetails!!.created,"dd MMM yyyy 'at' HH:mm a")!!)
            viewDataBinding!!.tvOrderId.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)
            viewDataBinding!!.tvOrderId.text = "Order #"+orderDetails!!.order_number


            // Capitalizes only the first letter, so delivery becomes Delivery; a null or empty
            // type shows Dinein, and the guard keeps substring off an empty string.
            if (!isNullOrEmpty(orderDetails!!.order_type)){

                viewDataBinding!!.tvOrderType.text = orderDetails!!.order_type!!.substring(0,1).toUpperCase() + orderDetails!!.order_type!!.substring(1)

            } else { viewDataBinding!!.tvOrderType.text = "Dinein"}

            // Unlike order_type, status has no guard, so a null status throws here and ends the
            // render inside the observer's try.
            viewDataBinding!!.tvOrderStatus.text = orderDetails!!.status!!.substring(0,1).toUpperCase() + orderDetails!!.status!!.substring(1)

            if (orderDetails!!.cart_view!=null){
                carts.clear()
                carts.addAll(orderDetails!!.cart_view!!)
                cartAdapter!!.notifyDataSetChanged() }

            viewDataBinding!!.tvSubTotal.text = String.format("Subtotal: %s%s", Application.currencySymbol, Application.format(orderDetails!!.order_sub_total))
            // Total adds charity_amount to order_grand_total: 20 and 1 are shown from 21, while
            // the subtotal line uses order_sub_total as it comes.
            viewDataBinding!!.tvTotal.text = String.format("Total: %s%s", Application.currencySymbol, Application.format(orderDetails!!.order_grand_total + orderDetails!!.charity_amount))

            // Offer and voucher share one discount line: offer 2 and voucher 3 give Discount: -
            // followed by 5 formatted; the line hides when their sum is zero or less.
            if (orderDetails!!.offer_amount + orderDetails!!.voucher_amount > 0f){

                viewDataBinding!!.tvDiscount.text = String.format("Discount: -%s%s",Application.currencySymbol,Application.format(orderDetails!!.voucher_amount + orderDetails!!.offer_amount) )
                viewDataBinding!!.tvDiscount.visibility = View.VISIBLE

            } else {

                viewDataBinding!!.tvDiscount.visibility = View.GONE
            }

            // Either yes or y, in any case, counts as a used reward; the doubled %% prints a
            // literal percent sign after the percentage.
            if (orderDetails!!.reward_used.equals("yes", ignoreCase = true) || orderDetails!!.reward_used.equals("y", ignoreCase = true)) {

                viewDataBinding!!.tvRewardDiscount.visibility = View.VISIBLE
                viewDataBinding!!.tvRewardDiscount.text = String.format("Reward discount(%s%%): -%s%s", format(orderDetails!!.reward_offer_percentage),currencySymbol, format(orderDetails!!.reward_offer))

            } else {

                viewDataBinding!!.tvRewardDiscount.visibility = View.GONE
            }

            // Relies on the observer having refilled surchargesItems before this call.
            if (surchargesItems.size > 0) {  viewDataBinding!!.llSurcharges.visibility = View.VISIBLE } else {  viewDataBinding!!.llSurcharges.visibility = View.GONE }

            if (orderDetails!!.service_charge > 0f) {

                viewDataBinding!!.tvServiceFee.visibility = View.VISIBLE
                viewDataBinding!!.tvServiceFee.text = String.format("Service charge: %s%s",Application.currencySymbol,Application.format(orderDetails!!.service_charge) )

            } else {

                viewDataBinding!!.tvServiceFee.visibility = View.GONE
            }



            // Only the first matching payment method fills tvCardDetails; any other value leaves
            // its text unchanged.
            if (orderDetails!!.payment_method.equals("stripe", ignoreCase = true)) {

                // The amount shown is what the card paid after credit: grand total 30 with wallet
                // 10 shows 20, but when the wallet is equal or larger, say grand 5 and wallet 10,
                // the full grand total 5 is shown. Without a brand the masked card number is left
                // out.
                if (orderDetails!!.card_view != null && !isNullOrEmpty(orderDetails!!.card_view!!.card_brand)) {
                    method.card_brand = orderDetails!!.card_view!!.card_brand

                    viewDataBinding!!.tvCardDetails.text = String.format("Your card **** %s was charged %s%s",
                        orderDetails!!.card_view!!.card_number,
                        currencySymbol,
                        if (orderDetails!!.order_grand_total > orderDetails!!.wallet_amount){
                            Application.format(orderDetails!!.order_grand_total - orderDetails!!.wallet_amount)
                        } else {
                            Application.format(orderDetails!!.order_grand_total)
                        })

                }  else
                    viewDataBinding!!.tvCardDetails.text =
                        String.format("Your card was charged %s%s",currencySymbol, if (orderDetails!!.order_grand_total > orderDetails!!.wallet_amount){
                    Application.format(orderDetails!!.order_grand_total - orderDetails!!.wallet_amount)
                } else {
                    Application.format(orderDetails!!.order_grand_total)
                }
                )

            }else if (orderDetails!!.payment_method.equals("paypal", ignoreCase = true)) {


                // PayPal shows the full grand total with no wallet deduction.
                viewDataBinding!!.tvCardDetails
                        .text = String.format("Your paypal account was charged %s%s",
                    currencySymbol,
                    Application.format(orderDetails!!.order_grand_total)
                )
            } else if (orderDetails!!.payment_method.equals("cod", ignoreCase = true)) {
                // Cash orders read as unpaid until their status is delivered.
                if (!orderDetails!!.status.equals("delivered", ignoreCase = true)) {
                    viewDataBinding!!.tvCardDetails.text = "Cash Payment\nUnpaid"
                } else {
                    viewDataBinding!!.tvCardDetails.text = "Cash Payment"
                }

            } else if (orderDetails!!.payment_method.equals("wallet", ignoreCase = true)
                    || orderDetails!!.payment_method.equals("credit", ignoreCase = true)) {
                // Credit payments show grand total plus charity, matching the Total line.
                viewDataBinding!!.tvCardDetails
                        .text = String.format("%s%s paid via Credit",currencySymbol, format(orderDetails!!.order_grand_total + orderDetails!!.charity_amount) )
            }

            // Dine-in hides address and delivery fee and shows gratuity as the tip line. The
            // add-review visibility set here is decided again by the delivered-status check below,
            // which runs later and wins.
            if (isDineIn){

                viewDataBinding!!.tvAddress.visibility = View.GONE
                viewDataBinding!!.tvDeliveryFee.visibility = View.GONE
                viewDataBinding!!.tvAddReview.visibility = View.GONE

                if (orderDetails!!.gratuity > 0.0f) {
                    viewDataBinding!!.tvTipAmount.text = String.format("Gratuity: %s%s",Application.currencySymbol,Application.format(orderDetails!!.gratuity) )

                } else {

                    viewDataBinding!!.tvTipAmount.visibility = View.GONE
                }


            } else {

                // Other orders show the delivery fee and driver tip only when above zero; the
                // address appears only for delivery orders, worded as delivered once the status
                // says so.
                if (orderDetails!!.delivery_charge > 0.toFloat()) {
                    viewDataBinding!!.tvDeliveryFee.text = String.format("Delivery fee: %s%s",currencySymbol,Application.format(orderDetails!!.delivery_charge) )

                } else {

                    viewDataBinding!!.tvDeliveryFee.visibility = View.GONE

                }

                if (!isNullOrEmpty(orderDetails!!.order_type)){

                    if (orderDetails!!.order_type.equals("delivery", ignoreCase = true)) {

                        if (orderDetails!!.status.equals("delivered", ignoreCase = true)) {
                            viewDataBinding!!.tvAddress.text = String.format("Delivered to %s ", orderDetails!!.address)
                        }
                        else {
                            viewDataBinding!!.tvAddress.text = String.format("Address: %s ", orderDetails!!.address)
                        }

                    }else {

                        viewDataBinding!!.tvAddress.visibility = View.GONE

                    }

                }else {

                    viewDataBinding!!.tvAddress.visibility = View.GONE
                }

                if (orderDetails!!.driver_tip > 0.toFloat()) {
                    viewDataBinding!!.tvTipAmount.text = String.format("Tip Amount: %s%s",
                        Application.currencySymbol,
                        Application.format(orderDetails!!.driver_tip)
                    )
                }
                else {

                    viewDataBinding!!.tvTipAmount.visibility = View.GONE
                }
            }

            // The add-review link shows only for delivered orders that have a type and no review
            // by the logged-in user; a review whose customer_id matches the stored user id hides
            // it.
            if (orderDetails!!.status.equals("delivered", ignoreCase = true)) {

                if (!isNullOrEmpty(orderDetails!!.order_type)){
                    if (orderDetails!!.reviews != null) {
                        if (orderDetails!!.reviews!!.customer_id == myPreferences.loggedInUserDetails!!.id) {
                            viewDataBinding!!.tvAddReview.visibility = View.GONE
                        } else {
                            viewDataBinding!!.tvAddReview.visibility = View.VISIBLE
                        }
                    } else {
                        viewDataBinding!!.tvAddReview.visibility = View.VISIBLE
                    }
                }else {

                    viewDataBinding!!.tvAddReview.visibility = View.GONE
                }

            } else {

                viewDataBinding!!.tvAddReview.visibility = View.GONE
            }

            // The failure card needs both a failed status and a non-empty reason.
            if (orderDetails!!.status.equals("failed", ignoreCase = true)) {

                if (!isNullOrEmpty(orderDetails!!.failed_reason)) {

                    viewDataBinding!!.cvFailedReason.visibility = View.VISIBLE
                    viewDataBinding!!.tvFailedReasonLabel.visibility = View.VISIBLE
                    viewDataBinding!!.tvFailedReason.text = orderDetails!!.failed_reason

                } else {
                    viewDataBinding!!.cvFailedReason.visibility = View.GONE
                    viewDataBinding!!.tvFailedReasonLabel.visibility = View.GONE
                }
            } else {

                viewDataBinding!!.cvFailedReason.visibility = View.GONE
                viewDataBinding!!.tvFailedReasonLabel.visibility = View.GONE
            }

            // The charity line uses the server's charity_message as its label.
            if (orderDetails!!.charity_amount > 0) {

                viewDataBinding!!.tvCharityAmount.text = String.format("%s: %s%s",orderDetails!!.charity_message,
                    Application.currencySymbol,
                    Application.format(orderDetails!!.charity_amount)
                )

            } else {

                viewDataBinding!!.tvCharityAmount.visibility = View.GONE
            }
            // The credit part of the payment gets its own line when above zero.
            if (orderDetails!!.wallet_amount > 0.0f) {

                viewDataBinding!!.tvWalletAmount.text = String.format("Credit Amount: %s%s",
                    Application.currencySymbol,
                    Application.format(orderDetails!!.wallet_amount))

            } else {
                viewDataBinding!!.tvWalletAmount.visibility = View.GONE }

            // Picks the logo from the method built above; card_brand is set only on the card
            // branch.
            viewDataBinding!!.ivMethod.setImageResource(paymentMethodLogo(method))

            // Opens the review dialog on the first rendered load when the caller asked for a
            // rating; later refreshes skip it because the observer clears firstTime.
            if (firstTime && shouldRate) {

                openReviewDialog()

            }

            // Order notes and delivery instructions each show their title and card only when the
            // text is non-empty.
            if (isNullOrEmpty(orderDetails!!.order_description)){

                viewDataBinding!!.tvInstructionsTitle.visibility = View.GONE
                viewDataBinding!!.cvInstruction.visibility = View.GONE

            }else {

                viewDataBinding!!.tvInstructionsTitle.visibility = View.VISIBLE
                viewDataBinding!!.cvInstruction.visibility = View.VISIBLE
                viewDataBinding!!.tvInstructions.text = orderDetails!!.order_description

            }

            if (isNullOrEmpty(orderDetails!!.delivery_instruction)){

                viewDataBinding!!.tvDeliveryInstructionsTitle.visibility = View.GONE
                viewDataBinding!!.cvDeliveryInstruction.visibility = View.GONE

            }else {

                viewDataBinding!!.tvDeliveryInstructionsTitle.visibility = View.VISIBLE
                viewDataBinding!!.cvDeliveryInstruction.visibility = View.VISIBLE
                viewDataBinding!!.tvDeliveryInstructions.text = orderDetails!!.delivery_instruction

            }
        }
    }

    /**
     * Closable only through its buttons. Confirm rejects a rating under 1 with a toast and keeps
     * the dialog open; otherwise it sends and dismisses without waiting, since the result arrives
     * through lvSendRatings.
     */
    private fun openReviewDialog() {
        var builder = AlertDialog.Builder(requireActivity())
        var alertDialog: AlertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_write_review, null)
        val ratingbar = view.findViewById<SimpleRatingBar>(R.id.rating)
        val reviewText = view.findViewById<EditText>(R.id.et_Reviewtext)
        val tvcancel = view.findViewById<TextView>(R.id.tvCancel)
        val tvconfirm = view.findViewById<TextView>(R.id.tvConfirm)
        val tvInfo = view.findViewById<TextView>(R.id.tvInfo)

        tvconfirm.setOnClickListener {
            val review: String = reviewText.text.toString()
            val rating: Float = ratingbar.getRating()
            if (rating < 1) {
                showToast("Please enter rating", requireActivity())
            } else {
                sendrating(rating, review)
                alertDialog.dismiss()
            }
        }

        tvcancel.setOnClickListener { alertDialog.dismiss() }

        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        alertDialog.show()

    }

    /**
     * The float rating is truncated, so 3.5 is sent as 3. Application.RESTAURANT_ID and the
     * logged-in user are dereferenced with !! and must be set; the remaining literal arguments are
     * passed as they are.
     */
    private fun sendrating(ratings: Float, review: String) {

        receiptViewModel.executeSendRatings(
                orderId!!, Application.RESTAURANT_ID!!,
                myPreferences.loggedInUserDetails!!.id.toString(), "0", ratings.toInt(), review, "")

    }

    /**
     * Shared entry point for every reload; the result comes back through lvGetOrderReceipt, not as
     * a return value.
     */
    fun fetchOrderDetails() {

        receiptViewModel.executeGetOrderDetails(orderId!!)

    }

    /**
     * Registers only once setupUI has created the receiver; the filter matches the
     * pushNotification action.
     */
    override fun onResume() {
        super.onResume()
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                    .registerReceiver(
                            broadcastReceiver!!, IntentFilter("pushNotification"))
        }
    }

    /**
     * Removes the receiver before the base onStop runs; the null check mirrors the guard in
     * onResume.
     */
    override fun onStop() {
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                    .unregisterReceiver(broadcastReceiver!!)

        }
        super.onStop()
    }

    /**
     * Navigator callback reached through the navigator set in getViewModel; it opens the same
     * dialog as the automatic first-load prompt.
     */
    override fun addReviewClick() {

        openReviewDialog()
    }


}
