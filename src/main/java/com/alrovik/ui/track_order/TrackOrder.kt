/*
 * Shows the progress and details of one placed order or one table reservation, chosen by the
 * navigation arguments. setupUI reads the arguments and starts a load through the view model. The
 * observers in setupObserver receive each result, store it, and pass it to updateViews for orders
 * or updateBookingViews for reservations. Both of those end in setUpStepperAndAnimation, which
 * sets the step bar, the status animation and an endless background slide. Swipe-to-refresh, a
 * local "pushNotification" broadcast while the screen is started, and the end of the
 * review-submitted animation all call fetchData again, so every reload takes the same observer
 * path. Reviews go out through openReviewDialog and sendrating, and a successful send shows a
 * confirmation that reloads the order.
 */
package com.alrovik.ui.track_order

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.Surcharges
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentTrackOrderBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.noInternet
import com.alrovik.utils.paymentMethodLogo
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import com.alrovik.utils.Validators.isNullOrEmpty
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt generates the Hilt_TrackOrder base, which extends BaseFragment with this binding and view
 * model type. The class is also the TrackOrderNavigator that the view model calls back through
 * addReviewClick and backHomeClick.
 */
@AndroidEntryPoint(BaseFragment::class)
class TrackOrder :
    Hilt_TrackOrder<FragmentTrackOrderBinding, TrackOrderViewModel>(),
    TrackOrderNavigator {
    override fun getBindingVariable(): Int
        = 50
    override fun getLayoutId(): Int
        = R.layout.fragment_track_order

    /**
     * True until the first successful order result has been drawn. The observer clears it only
     * after updateViews, so the shouldRate prompt opens on that first draw and not on later
     * refreshes.
     */
    private var firstTime = true
    /**
     * When non-empty, orders take precedence over reservations in fetchData. sendrating also needs
     * it to be non-null.
     */
    private var orderId: String? = null
    /**
     * Backing list handed once to OrderHistoryCartAdapter. It is refilled in place and the adapter
     * is then notified, so the adapter keeps seeing the same list object.
     */
    private var carts = ArrayList<HistoryCart>()
    private var cartAdapter: OrderHistoryCartAdapter? = null
    private var loggedInUser: UserDetails? = null
    /**
     * Latest order result. setUpStepperAndAnimation checks it before reservationDetails, so once
     * it is set the reservation branch there is not reached.
     */
    private var orderDetails: OrderDetail? = null
    private var surchangesAdapter: SurchargesAdapter? = null
    private val trackOrderViewModel by viewModels<TrackOrderViewModel>()
    /**
     * Argument flag that asks for the review dialog to open on the first order load.
     */
    private var shouldRate: Boolean = false
    /**
     * When true, the back arrow goes to home instead of going back.
     */
    private var fromPayment: Boolean = false
    /**
     * Sent to the ratings request as "1" when true and "0" when false.
     */
    private var isDinein: Boolean = false
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Labels last given to the step bar. Each stepper setup replaces it with a new list rather
     * than changing it in place.
     */
    private var stateDescriptionData = ArrayList<String>()
    private var reservationId: String? = null
    private var reservationDetails: Reservation? = null
    private var bookingId: String? = null
    /**
     * Uses the same in-place pattern as carts, for SurchargesAdapter. updateViews shows the
     * surcharges block only while this list is non-empty.
     */
    private var surchargesItems = ArrayList<Surcharges>()
    // The background slide of the last load, cancelled when the next load or the view's end comes
    private var slideAnimator: ValueAnimator? = null

    /**
     * Registers this fragment as the navigator on every call before returning the view model, so
     * the navigator callbacks reach the current fragment.
     */
    override fun getViewModel(): TrackOrderViewModel {
        trackOrderViewModel.setNavigator(this)
        return trackOrderViewModel
    }

    /**
     * The arguments must be read before fetchData, because fetchData picks its request from
     * orderId and reservationId. The header shows the reservation layout whenever a reservation id
     * is present, titled with the booking id. Otherwise it shows the order layout, titled from the
     * order id; for example, orderId "57" gives "Order #ORD0057".
     */
    override fun setupUI() {
        loggedInUser = myPreferences.loggedInUserDetails
        getArgumentData()
        fetchData()
        viewDataBinding!!.tvOrderTitle.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        if (!isNullOrEmpty(reservationId)) {
            viewDataBinding!!.llOrderDetails.visibility = View.GONE
            viewDataBinding!!.llReservationDetails.visibility = View.VISIBLE
            viewDataBinding!!.tvOrderTitle.text = bookingId
        } else {
            viewDataBinding!!.llReservationDetails.visibility = View.GONE
            viewDataBinding!!.llOrderDetails.visibility = View.VISIBLE
            if (!isNullOrEmpty(orderId)) {
                viewDataBinding!!.tvOrderTitle.text = "Order #ORD00$orderId"
            } else {
                viewDataBinding!!.tvOrderTitle.text = "Your Order"
            }
        }
        viewDataBinding!!.rvCartItems.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapters get the same list objects that the observers later refill, so a refresh
        // only needs notifyDataSetChanged and never a new adapter.
        cartAdapter = OrderHistoryCartAdapter(
            carts, true
        )
        viewDataBinding!!.rvCartItems.adapter = cartAdapter

        surchangesAdapter = SurchargesAdapter(
            requireActivity(), 1, surchargesItems
        )
        viewDataBinding!!.rvSurchages.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        viewDataBinding!!.rvSurchages.adapter = surchangesAdapter

        // Pull-to-refresh reloads through the same observer path as the first load. The LOADING
        // state and then the SUCCESS or ERROR state drive the spinner.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            fetchData()
        }
        btnBackClick()

        // A "pushNotification" local broadcast carrying refresh=true reloads the current order or
        // reservation. The receiver is registered in onStart and unregistered in onStop.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts that lack the flag, or set it to false, are ignored.
                if (intent.getBooleanExtra("refresh", false)) {
                    fetchData()
                }
            }
        }
    }

    /**
     * Missing string arguments come back as null and missing booleans as false, so a bare
     * navigation opens with no id and all flags off. requireArguments throws when the fragment has
     * no arguments bundle at all.
     */
    private fun getArgumentData() {
        orderId = requireArguments().getString("orderId")
        reservationId = requireArguments().getString("reservation_id")
        bookingId = requireArguments().getString("booking_id")
        fromPayment = requireArguments().getBoolean("fromPayment")
        isDinein = requireArguments().getBoolean("isDineIn")
        shouldRate = requireArguments().getBoolean("shouldRate")
    }

    /**
     * Any exception from navigating or going back is swallowed, so a tap that cannot navigate does
     * nothing.
     */
    private fun btnBackClick() {
        viewDataBinding!!.included.llBackArrow.setOnClickListener {
            try {
                if (fromPayment) {
                    findNavController().navigate(TrackOrderDirections.actionTrackToHome())
                } else {
                    requireActivity().onBackPressed()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Navigator callback, reached through the view model, that opens the same dialog as the
     * automatic first-load prompt.
     */
    override fun addReviewClick() {
        openReviewDialog()
    }

    /**
     * Navigator callback that goes straight to home, the same destination the back arrow uses
     * after payment.
     */
    override fun backHomeClick() {
        findNavController().navigate(TrackOrderDirections.actionTrackToHome())
    }

    /**
     * The order id wins. With a non-empty orderId only the order is fetched. Otherwise the
     * reservation is fetched if its id is non-empty, and with neither id nothing is requested.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun fetchData() {
        if (!isNullOrEmpty(orderId)) {
            fetchOrder()
        } else {
            fetchReservation()
        }
    }

    private fun fetchReservation() {
        if (!isNullOrEmpty(reservationId)) {
            trackOrderViewModel.executeFetchReservation(reservationId!!)
        }
    }

    /**
     * Only reached from fetchData after orderId was found non-empty, which is what keeps the !!
     * from throwing.
     */
    private fun fetchOrder() {
        trackOrderViewModel.executeFetchOrder(orderId!!)
    }

    /**
     * Each LiveData carries a status. LOADING hides the content and shows the refresh spinner,
     * SUCCESS stores the data and redraws, and ERROR stops the spinner and shows the no-internet
     * notice only when offline. After an error the content stays hidden, because only SUCCESS
     * makes it visible again.
     */
    override fun setupObserver() {
        trackOrderViewModel.lvFetchOrders.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        // UI changes are posted to the activity's UI thread and skipped entirely
                        // when the fragment is detached.
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            viewDataBinding!!.nestedScrollView.visibility = View.VISIBLE
                        }
                    }
                    orderDetails = it.data
                    // If the saved last order id matches this order's id, the saved id is cleared.
                    // A failure here is only logged, so the redraw below still runs.
                    try {
                        if (toNonNullString(myPreferences.lastOrderId) != "") {
                            if (orderDetails?.id.toString() == myPreferences.lastOrderId) {
                                myPreferences.clearLastOrderID()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Surcharges are copied into the adapter's list before updateViews, because
                    // updateViews sets the block's visibility from that list's size.
                    if (orderDetails!!.surcharges != null && orderDetails!!.surcharges.size > 0) {
                        surchargesItems.clear()
                        surchargesItems.addAll(orderDetails!!.surcharges)
                        surchangesAdapter!!.notifyDataSetChanged()
                    }

                    // firstTime turns false only after updateViews, so the first call still sees
                    // it as true and may open the review prompt.
                    updateViews()
                    firstTime = false
                }
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }
                    // While a connection exists, an error shows nothing beyond the stopped
                    // spinner.
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                }
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.nestedScrollView.visibility = View.GONE
                        }
                    }
                }
                else -> {}
            }
        }

        // Unlike the order observer, this one stores and draws the reservation inside the posted
        // UI block. With no activity attached, the result is dropped and reservationDetails keeps
        // its old value.
        trackOrderViewModel.lvFetchReservation.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            viewDataBinding!!.nestedScrollView.visibility = View.VISIBLE
                            reservationDetails = it.data!!
                            updateBookingViews()
                        }
                    }
                }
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
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.nestedScrollView.visibility = View.GONE
                        }
                    }
                }
                else -> {}
            }
        }

        // A sent rating shows the confirmation dialog. A failed one shows the no-internet notice
        // when offline, and a toast with the error message in every case.
        trackOrderViewModel.lvSendRatings.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    showReviewDone()
                }
                Status.ERROR -> {
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                    showToast(it.message, requireActivity())
                }
                else -> {}
            }
        }

    }


    @SuppressLint("SetTextI18n")
    private fun updateBookingViews() {
        try {
            if (reservationDetails != null) {
                // The card and paid-amount lines are written only when both card_id and
                // booking_amount are non-empty after toNonNullString. A reservation without a
                // card_id therefore leaves those two texts unchanged.
                if (toNonNullString(reservationDetails!!.card_id).isNotEmpty()
                    && toNonNullString(reservationDetails!!.booking_amount).isNotEmpty()
                ) {
                    viewDataBinding!!.txtCard.text =
                        "Card Payment: ** ${reservationDetails!!.card_view?.card_number}"
                    viewDataBinding!!.txtAmount.text =
                        "Paid Amount: ${reservationDetails!!.booking_amount}"
                }
                viewDataBinding!!.tvReservationName.text =
                    "Name: ${reservationDetails!!.customer_name}"
                viewDataBinding!!.tvReservationEmail.text =
                    "Email: ${reservationDetails!!.booking_email}"
                viewDataBinding!!.tvReservationPhone.text =
                    "Phone number: ${reservationDetails!!.booking_phone}"
                viewDataBinding!!.tvReservationGuest.text =
                    "Guest count: ${reservationDetails!!.guest_count}"
                // booking_date is parsed with the yyyy-MM-dd pattern and shown as a two-digit day,
                // short month name and four-digit year by CommonFunctions.formatDate.
                val formatDate = CommonFunctions.formatDate(
                    reservationDetails!!.booking_date, "yyyy-MM-dd", "dd MMM yyyy"
                )
                val str = "Date and time: $formatDate at ${reservationDetails!!.booking_time}"
                viewDataBinding!!.tvReservationDateTime.text = str
                if (!isNullOrEmpty(reservationDetails!!.booking_instruction)) {
                    viewDataBinding!!.tvReservationInstructions.visibility = View.VISIBLE
                    viewDataBinding!!.tvReservationInstructions.text =
                        "Booking instructions: ${reservationDetails!!.booking_instruction}"
                } else {
                    viewDataBinding!!.tvReservationInstructions.visibility = View.GONE
                }
                // Statuses are compared ignoring case. Only pending and approved produce a
                // thank-you message. Rejected-type statuses set only the title, so the message
                // view is hidden for them, and any other status also leaves the title as it was.
                var thankYouMessage = ""
                when {
                    reservationDetails!!.status.equals("pending", true) -> {
                        viewDataBinding!!.tvTitle.text = "Your reservation has been placed"
                        thankYouMessage =
                            "Thank you, your reservation has been successfully placed. Please wait for the restaurant to confirm your reservation and booking time. "
                    }
                    reservationDetails!!.status.equals("approved", true) -> {
                        viewDataBinding!!.tvTitle.text = "Your reservation has been approved"
                        thankYouMessage =
                            "Your reservation from ${reservationDetails!!.restaurant!!.restaurant_name} has been approved"
                    }
                    reservationDetails!!.status.equals("cancel", true) || reservationDetails!!.status.equals(
                        "rejected", true
                    ) || reservationDetails!!.status.equals("failed", true) -> {
                        viewDataBinding!!.tvTitle.text =
                            "We are sorry but, your reservation from ${reservationDetails!!.restaurant!!.restaurant_name} has been rejected"
                    }
                }
                if (thankYouMessage.isEmpty()) {
                    viewDataBinding!!.tvOrderThankYouMessage.visibility = View.GONE
                } else {
                    viewDataBinding!!.tvOrderThankYouMessage.visibility = View.VISIBLE
                }
                viewDataBinding!!.tvOrderThankYouMessage.text = thankYouMessage
                setUpStepperAndAnimation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showReviewDone() {
        // The confirmation dialog closes itself when the star animation ends, but only while the
        // fragment is still attached; the order is then reloaded so the add-review row goes.
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        // The transparent window background means only the inflated layout's own background is
        // visible around the content.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_order_placed, null)
        val animationOrderPlaced = dialogView.findViewById<LottieAnimationView>(R.id.animation_view)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        // Reuses the order-placed dialog layout, with the star animation and a review message in
        // place of its usual content.
        animationOrderPlaced.setAnimation(R.raw.review_star)
        tvMessage.text = "Review submitted successfully"
        animationOrderPlaced.addAnimatorListener(
            object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (activity != null) {
                        alertDialog.dismiss()
                        fetchData()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            }
        )
        alertDialog.setView(dialogView)
        // Back presses and outside taps cannot close this dialog; the animation-end listener is
        // the only dismiss in this method.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    @SuppressLint("SetTextI18n")
    private fun updateViews() {
        try {
            if (orderDetails != null) {
                // This PaymentMethod exists only to choose the logo further down. Its card_brand
                // is filled only for stripe orders that have a card brand.
                val paymentMethod = PaymentMethod()
                paymentMethod.type = orderDetails!!.payment_method
                // The card digits are hidden first and shown only for a stripe order with a card
                // brand, so a reload that changes the method does not leave old digits visible.
                viewDataBinding!!.tvCardDetails.visibility = View.GONE
                if (orderDetails!!.payment_method != null && orderDetails!!.payment_method.equals(
                        "stripe",
                        true
                    )
                ) {
                    if (orderDetails!!.card_view != null && !isNullOrEmpty(
                            orderDetails!!.card_view!!.card_brand
                        )
                    ) {
                        paymentMethod.card_brand = orderDetails!!.card_view!!.card_brand
                        viewDataBinding!!.tvCardDetails.text =
                            String.format("**** %s", orderDetails!!.card_view!!.card_number)
                        viewDataBinding!!.tvCardDetails.visibility = View.VISIBLE
                    } else {
                        viewDataBinding!!.tvCardDetails.visibility = View.GONE
                    }
                    // The card amount is the part not covered by the wallet when the grand total
                    // exceeds it, and the full grand total otherwise. For example, grand total 25
                    // with wallet 5 shows 20, while grand total 4 with wallet 5 shows 4. The
                    // PayPal and credit lines below use the same rule.
                    viewDataBinding!!.tvPaymentMethodName.text = String.format(
                        "%s%s Paid via Credit/Debit card",
                        Application.currencySymbol,
                        if (orderDetails!!.order_grand_total > orderDetails!!.wallet_amount) Application.format(
                            orderDetails!!.order_grand_total - orderDetails!!.wallet_amount
                        ) else Application.format(orderDetails!!.order_grand_total)
                    )
                } else if (orderDetails!!.payment_method.equals("paypal", true)) {
                    viewDataBinding!!.tvPaymentMethodName.text = String.format(
                        "%s%s Paid via Paypal",
                        Application.currencySymbol,
                        if (orderDetails!!.order_grand_total > orderDetails!!.wallet_amount) Application.format(
                            orderDetails!!.order_grand_total - orderDetails!!.wallet_amount
                        ) else Application.format(
                            orderDetails!!.order_grand_total
                        )
                    )
                } else if (orderDetails!!.payment_method.equals("cod", true)) {
                    // A cash order counts as paid only once its status is delivered. Before that,
                    // a second line reads Unpaid.
                    if (orderDetails!!.status.equals("delivered", true)) {
                        viewDataBinding!!.tvPaymentMethodName.text = "Cash Payment"
                    } else {
                        viewDataBinding!!.tvPaymentMethodName.text = "Cash Payment\nUnpaid"
                    }
                } else if (orderDetails!!.payment_method.equals("wallet", true) || orderDetails!!.payment_method.equals(
                        "credit", true
                    )
                ) {
                    viewDataBinding!!.tvPaymentMethodName.text = String.format(
                        "%s%s Paid via Credit",
                        Application.currencySymbol,
                        if (orderDetails!!.order_grand_total > orderDetails!!.wallet_amount) Application.format(
                            orderDetails!!.order_grand_total - orderDetails!!.wallet_amount
                        ) else Application.format(
                            orderDetails!!.order_grand_total
                        )
                    )
                }
                viewDataBinding!!.tvSubtotal.text =
                    String.format(
                        "%s%s", Application.currencySymbol, Application.format(orderDetails!!.order_sub_total)
                    )

                // The service charge row appears only for a positive charge.
                if (orderDetails!!.service_charge > 0) {
                    viewDataBinding!!.llServiceCharge.visibility = View.VISIBLE
                    viewDataBinding!!.tvServiceFee.text = String.format(
                        "%s%s", Application.currencySymbol, Application.format(orderDetails!!.service_charge)
                    )
                } else {
                    viewDataBinding!!.tvServiceFee.visibility = View.GONE
                    viewDataBinding!!.llServiceCharge.visibility = View.GONE
                }
                // Voucher and offer amounts are shown together as one negative discount. For
                // example, voucher 2 and offer 3 give a minus sign, the currency symbol and 5 as
                // formatted by Application.format. The row is hidden when the sum is not positive,
                // but its text is still set.
                if ((orderDetails!!.voucher_amount + orderDetails!!.offer_amount) > 0) {
                    viewDataBinding!!.llDiscount.visibility = View.VISIBLE
                } else {
                    viewDataBinding!!.llDiscount.visibility = View.GONE
                }
                viewDataBinding!!.tvDiscount.text = String.format(
                    "-%s%s",
                    Application.currencySymbol,
                    Application.format(orderDetails!!.voucher_amount + orderDetails!!.offer_amount)
                )
                // reward_used counts as true when it is yes or y, in any case. The label shows the
                // percentage formatted by Application.format, followed by a literal percent sign
                // produced by %%.
                if (orderDetails!!.reward_used.equals(
                        "yes",
                        true
                    ) || orderDetails!!.reward_used.equals("y", true)
                ) {
                    viewDataBinding!!.llRewardDiscount.visibility = View.VISIBLE
                    viewDataBinding!!.tvRewardDiscountLabel.text = String.format(
                        "Reward discount (%s%%)", Application.format(orderDetails!!.reward_offer_percentage)
                    )
                    viewDataBinding!!.tvRewardDiscount.text = String.format(
                        "-%s%s", Application.currencySymbol, Application.format(orderDetails!!.reward_offer)
                    )
                } else {
                    viewDataBinding!!.llRewardDiscount.visibility = View.GONE
                }
                // The tip and delivery fee rows apply only to delivery orders, and both are hidden
                // for every other type. For a delivery order, each row is hidden when its amount
                // is not positive.
                if (orderDetails!!.order_type.equals("delivery", true)) {
                    if (orderDetails!!.driver_tip > 0) {
                        viewDataBinding!!.tvTipAmount.text = String.format(
                            "%s%s",
                            Application.currencySymbol,
                            Application.format(orderDetails!!.driver_tip)
                        )
                    } else {
                        viewDataBinding!!.llTipAmount.visibility = View.GONE
                    }

                    if (orderDetails!!.delivery_charge > 0) {
                        viewDataBinding!!.tvDeliveryFee.text = String.format(
                            "%s%s",
                            Application.currencySymbol,
                            Application.format(orderDetails!!.delivery_charge)
                        )
                    } else {
                        viewDataBinding!!.llDelivery.visibility = View.GONE
                    }
                } else {
                    viewDataBinding!!.llTipAmount.visibility = View.GONE
                    viewDataBinding!!.llDelivery.visibility = View.GONE
                }
                // Charity shows both its amount and its message only when the amount is positive.
                if (orderDetails!!.charity_amount > 0) {
                    viewDataBinding!!.tvCharityAmount.text = String.format(
                        "%s%s",
                        Application.currencySymbol,
                        Application.format(orderDetails!!.charity_amount)
                    )
                    viewDataBinding!!.tvCharityMessage.text = orderDetails!!.charity_message
                } else {
                    viewDataBinding!!.llCharityAmount.visibility = View.GONE
                }

                // This relies on surchargesItems having been refilled by the order observer before
                // updateViews runs.
                if (surchargesItems.size > 0) {
                    viewDataBinding!!.llSurcharges.visibility = View.VISIBLE
                } else {
                    viewDataBinding!!.llSurcharges.visibility = View.GONE
                }

                // The wallet row shows only when some wallet amount was used.
                if (orderDetails!!.wallet_amount > 0) {
                    viewDataBinding!!.tvWalletAmount.text = String.format(
                        "%s%s",
                        Application.currencySymbol,
                        Application.format(orderDetails!!.wallet_amount)
                    )
                } else {
                    viewDataBinding!!.llWalletAmount.visibility = View.GONE
                }
                // The displayed total is the grand total plus the charity amount. For example, 20
                // plus 1.50 of charity shows 21.50 as formatted by Application.format.
                viewDataBinding!!.tvTotal.text = String.format(
                    "%s%s", Application.currencySymbol, Application.format(
                        orderDetails!!.order_grand_total + orderDetails!!.charity_amount
                    )
                )
                // Each instruction card and its title are shown only when their text is non-empty.
                if (isNullOrEmpty(orderDetails!!.order_description)) {
                    viewDataBinding!!.tvInstructionsTitle.visibility = View.GONE
                    viewDataBinding!!.cvInstruction.visibility = View.GONE
                } else {
                    viewDataBinding!!.tvInstructionsTitle.visibility = View.VISIBLE
                    viewDataBinding!!.cvInstruction.visibility = View.VISIBLE
                    viewDataBinding!!.tvInstructions.text = orderDetails!!.order_description
                }
                if (isNullOrEmpty(orderDetails!!.delivery_instruction)) {
                    viewDataBinding!!.tvDeliveryInstructionsTitle.visibility = View.GONE
                    viewDataBinding!!.cvDeliveryInstruction.visibility = View.GONE
                } else {
                    viewDataBinding!!.tvDeliveryInstructionsTitle.visibility = View.VISIBLE
                    viewDataBinding!!.cvDeliveryInstruction.visibility = View.VISIBLE
                    viewDataBinding!!.tvDeliveryInstructions.text = orderDetails!!.delivery_instruction
                }
                // The logo comes from the PaymentMethod built at the top, from the method type
                // and, for card payments, the brand.
                viewDataBinding!!.ivMethod.setImageResource(paymentMethodLogo(paymentMethod))
                if (orderDetails!!.cart_view != null && orderDetails!!.cart_view!!.size > 0) {
                    // The order's cart items replace the adapter's list in place before the
                    // adapter is notified.
                    carts.clear()
                    orderDetails!!.cart_view?.let { carts.addAll(it) }
                    cartAdapter!!.notifyDataSetChanged()
                }
                // The title and message follow the order status, compared ignoring case. A status
                // not listed here leaves the title unchanged and hides the message.
                var thankYouMessage = ""
                when {
                    orderDetails!!.status.equals("pending", true) -> {
                        viewDataBinding!!.tvTitle.text = "Your order has been placed"
                        thankYouMessage =
                            "Thank you, your order has been successfully placed. Please wait for the restaurant to confirm your order and \$order_type time. "
                    }
                    orderDetails!!.status.equals("accepted", true) -> {
                        viewDataBinding!!.tvTitle.text = "Your order has been accepted"
                        thankYouMessage =
                            "Your order has been accepted, please wait while they prepare your food."
                    }
                    orderDetails!!.status.equals("waiting", true) || orderDetails!!.status.equals(
                        "driver accepted", true
                    ) -> {
                        viewDataBinding!!.tvTitle.text = "Your order is getting prepared"
                        thankYouMessage = "Your meal is being cooked up by the chef.  "
                    }
                    orderDetails!!.status.equals("collected", true) -> {
                        viewDataBinding!!.tvTitle.text = "Your order is on the way"
                        thankYouMessage = "Sit tight, your meal is on its way to you. "
                    }
                    orderDetails!!.status.equals("delivered", true) -> {
                        thankYouMessage =
                            "Enjoy your meal. Remember to leave a review once your finished."
                        if (orderDetails!!.order_type.equals("delivery", true)) {
                            viewDataBinding!!.tvTitle.text = "Your order has been delivered"
                        } else {
                            viewDataBinding!!.tvTitle.text = "Your order has been collected"
                        }
                    }
                    orderDetails!!.status.equals("cancel", true) || orderDetails!!.status.equals(
                        "rejected", true
                    ) || orderDetails!!.status.equals("failed", true) -> {
                        viewDataBinding!!.tvTitle.text =
                            "We are sorry but, your order has been rejected"
                    }
                }
                if (thankYouMessage.isEmpty()) {
                    viewDataBinding!!.tvOrderThankYouMessage.visibility = View.GONE
                } else {
                    viewDataBinding!!.tvOrderThankYouMessage.visibility = View.VISIBLE
                }
                // The placeholder becomes delivery for delivery orders and pickup for every other
                // order type. The match is case-sensitive, so only the exact placeholder text is
                // replaced.
                viewDataBinding!!.tvOrderThankYouMessage.text = thankYouMessage.replace(
                    "\$order_type",
                    if (orderDetails!!.order_type.equals(
                            "delivery",
                            true
                        )
                    ) "delivery" else "pickup",
                    false
                )
                setUpStepperAndAnimation()
                // The review prompt opens automatically only on the first successful load, and
                // only when shouldRate was passed, whatever the order's status.
                if (firstTime) {
                    if (shouldRate) {
                        openReviewDialog()
                    }
                }
                // The add-review row is shown only for a delivered order that has a non-empty
                // order type and no attached review. Every other case ends with it hidden.
                if (orderDetails!!.status.equals("delivered", true) && !isNullOrEmpty(
                        orderDetails!!.order_type
                    )
                ) {
                    if (orderDetails!!.reviews != null) {
                        if (orderDetails!!.reviews != null && orderDetails!!.reviews!!.customer_id == myPreferences.loggedInUserDetails!!.id) {
                            viewDataBinding!!.llAddReview.visibility = View.GONE
                        } else {
                            viewDataBinding!!.llAddReview.visibility = View.VISIBLE
                        }
                        viewDataBinding!!.llAddReview.visibility = View.GONE
                    } else {
                        viewDataBinding!!.llAddReview.visibility = View.VISIBLE
                    }
                } else {
                    viewDataBinding!!.llAddReview.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a non-cancelable dialog with a star bar and a text box. Confirm sends the rating only
     * when at least one star is set; otherwise it shows a toast and leaves the dialog open. Cancel
     * just closes it.
     */
    private fun openReviewDialog() {
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_write_review, null)
        val rating = dialogView.findViewById<SimpleRatingBar>(R.id.rating)
        val etReview = dialogView.findViewById<EditText>(R.id.et_Reviewtext)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tvInfo)


        tvConfirm.setOnClickListener {
            val review = etReview.text.toString()
            val ratings = rating.rating
            // The keyboard is hidden before validation, so it is gone in both outcomes.
            CommonFunctions.hideKeyboard(requireActivity(), etReview)
            if (ratings < 1f) {
                showToast("Please enter rating", requireActivity())
            } else {
                // The dialog closes as soon as the request starts. The outcome arrives later
                // through lvSendRatings.
                sendrating(ratings, review)
                alertDialog.dismiss()
            }
        }
        tvCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.setView(dialogView)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Needs orderId, Application.RESTAURANT_ID and the logged-in user to be non-null, or the !!
     * throws. The rating is truncated to a whole number, so 3.5 stars are sent as 3, and isDinein
     * is sent as "1" or "0".
     */
    private fun sendrating(ratings: Float, review: String) {
        trackOrderViewModel.executeSendRatings(
            orderId!!, Application.RESTAURANT_ID!!,
            loggedInUser!!.id.toString(),
            if (isDinein) "1" else "0",
            ratings.toInt(),
            review, ""
        )
    }

    /**
     * Sets the step labels, current step and status animation for the order when one is loaded,
     * and otherwise for the reservation, then restarts the background slide. The status checks are
     * separate ifs, but each compares against different text, so at most one of them applies per
     * load.
     */
    private fun setUpStepperAndAnimation() {
        if (orderDetails != null) {
            viewDataBinding!!.stateProgressBar.visibility = View.VISIBLE
            val deliveryStateDescriptionData = arrayOf(
                "Order\nPlaced", "Order has\nbeen accepted", "Preparing", "On the way", "Delivered"
            )
            val pickupStateDescriptionData = arrayOf(
                "Order\nPlaced", "Order has\nbeen accepted", "Collected"
            )
            var rejectedDescriptionData = arrayOf(
                "Sorry, but your order from ${Application.openedRestaurantDetails?.restaurant_name}\n cannot be accepted at the moment"
            )
            // Delivery orders get five steps. The third label carries the due preparation time
            // while the order is pending, accepted, waiting or driver accepted, and reads Prepared
            // once it is collected or delivered.
            if (orderDetails!!.order_type.equals("delivery", true)) {
                if (!isNullOrEmpty(orderDetails!!.preparation) && (orderDetails!!.status.equals(
                        "pending", true
                    ) || orderDetails!!.status.equals(
                        "accepted", true
                    ) || orderDetails!!.status.equals(
                        "waiting", true
                    ) || orderDetails!!.status.equals(
                        "driver accepted", true
                    ))
                ) {
                    // trimIndent drops the first and last blank lines and the shared indent, which
                    // leaves a two-line label with the due time on the second line.
                    deliveryStateDescriptionData[2] = """
                    Preparing 
                    Due ${orderDetails!!.preparation}
                    """.trimIndent()
                } else if (!isNullOrEmpty(orderDetails!!.preparation) && (orderDetails!!.status.equals(
                        "collected",
                        true
                    ) || orderDetails!!.status.equals("delivered", true))
                ) {
                    deliveryStateDescriptionData[2] = "Prepared"
                }
                stateDescriptionData = ArrayList(deliveryStateDescriptionData.toList())
                viewDataBinding!!.stateProgressBar.setTexts(stateDescriptionData)
            } else {
                // Pickup and every other non-delivery type get three steps. This starting step is
                // replaced by whichever status check below matches.
                stateDescriptionData = ArrayList(pickupStateDescriptionData.toList())
                viewDataBinding!!.stateProgressBar.setTexts(stateDescriptionData)
                viewDataBinding!!.stateProgressBar.currentItem = 3
            }
            // Step numbers count from 1: pending is 1, accepted is 2, waiting or driver accepted
            // is 3, collected is 4, and delivered is 5 for delivery orders and 3 otherwise.
            if (orderDetails!!.status.equals("pending", true)) {
                viewDataBinding!!.stateProgressBar.currentItem = 1
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.order_waiting)
            }

            if (orderDetails!!.status.equals("accepted", true)) {
                viewDataBinding!!.stateProgressBar.currentItem = 2
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.order_placed)
            }

            if (orderDetails!!.status.equals("waiting", true) || orderDetails!!.status.equals(
                    "driver accepted", true
                )
            ) {
                viewDataBinding!!.stateProgressBar.currentItem = 3
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.preparing_food)
            }

            if (orderDetails!!.status.equals("collected", true)) {
                viewDataBinding!!.stateProgressBar.currentItem = 4
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.on_the_way_order)
            }

            if (orderDetails!!.status.equals("delivered", true)) {
                if (orderDetails!!.order_type.equals("delivery", true)) {
                    viewDataBinding!!.stateProgressBar.currentItem = 5
                } else {
                    viewDataBinding!!.stateProgressBar.currentItem = 3
                }
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.food_delivered)
            }
            // A cancel, rejected or failed status replaces all labels with the single apology line
            // and marks step 1.
            if (orderDetails!!.status.equals("cancel", true) || orderDetails!!.status.equals(
                    "rejected", true
                ) || orderDetails!!.status.equals("failed", true)
            ) {
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.order_rejected)
                stateDescriptionData = ArrayList(rejectedDescriptionData.toList())
                viewDataBinding!!.stateProgressBar.setTexts(stateDescriptionData)
                viewDataBinding!!.stateProgressBar.currentItem = 1
            }
            viewDataBinding!!.orderStatusView.playAnimation()
            // Endlessly slides the two background views side by side
            slideAnimator?.cancel()
            // The previous slide has just been cancelled, so repeated reloads do not stack
            // animators. This one is kept in slideAnimator so the next load and onDestroyView can
            // stop it.
            val valueAnimator = ValueAnimator.ofFloat(0F, 1F)
            slideAnimator = valueAnimator
            valueAnimator.repeatCount = ObjectAnimator.INFINITE
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.duration = 9000
            valueAnimator.addUpdateListener {
                // The width is read on every frame, so the slide follows layout changes. The
                // second view stays exactly one width to the left of the first; for example, width
                // 400 and progress 0.25 put the first view at 100 and the second at -300. At
                // progress 1 the second view stands where the first began, and the repeat jumps
                // back to 0.
                val progress = it.animatedValue as Float
                val width = viewDataBinding!!.first.width.toFloat()
                val translationX = progress * width
                viewDataBinding!!.first.translationX = translationX
                viewDataBinding!!.second.translationX = translationX - width
            }
            valueAnimator.start()
        } else if (reservationDetails != null) {
            // A reservation gets two steps and starts at step 2. Pending marks step 1, approved
            // marks step 2, and cancel, rejected or failed switch to the single apology label at
            // step 1.
            viewDataBinding!!.stateProgressBar.visibility = View.VISIBLE
            val pickupStateDescriptionData = arrayOf(
                "Reservation Placed", "Reservation Accepted"
            )
            var rejectedDescriptionData = arrayOf(
                "Sorry, but your reservation from ${Application.openedRestaurantDetails?.restaurant_name}\n cannot be accepted at the moment"
            )

            stateDescriptionData = ArrayList(pickupStateDescriptionData.toList())
            viewDataBinding!!.stateProgressBar.setTexts(stateDescriptionData)
            viewDataBinding!!.stateProgressBar.currentItem = 2

            if (reservationDetails!!.status.equals("pending", true)) {
                viewDataBinding!!.stateProgressBar.currentItem = 1
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.order_waiting)
            }

            if (reservationDetails!!.status.equals("approved", true)) {
                viewDataBinding!!.stateProgressBar.currentItem = 2
                // An approved reservation reuses the delivered-order animation.
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.food_delivered)
            }
            if (reservationDetails!!.status.equals("cancel", true) || reservationDetails!!.status.equals(
                    "rejected", true
                ) || reservationDetails!!.status.equals("failed", true)
            ) {
                viewDataBinding!!.orderStatusView.setAnimation(R.raw.order_rejected)
                stateDescriptionData = ArrayList(rejectedDescriptionData.toList())
                viewDataBinding!!.stateProgressBar.setTexts(stateDescriptionData)
                viewDataBinding!!.stateProgressBar.currentItem = 1
            }
            viewDataBinding!!.orderStatusView.playAnimation()
            // Uses the same single-animator slide as the order branch, cancelled and replaced on
            // every reservation reload.
            slideAnimator?.cancel()
            val valueAnimator = ValueAnimator.ofFloat(0F, 1F)
            slideAnimator = valueAnimator
            valueAnimator.repeatCount = ObjectAnimator.INFINITE
            valueAnimator.interpolator = LinearInterpolator()
            valueAnimator.duration = 9000
            valueAnimator.addUpdateListener {
                val progress = it.animatedValue as Float
                val width = viewDataBinding!!.first.width.toFloat()
                val translationX = progress * width
                viewDataBinding!!.first.translationX = translationX
                viewDataBinding!!.second.translationX = translationX - width
            }
            valueAnimator.start()
        }
    }

    /**
     * The slide's update listener writes through viewDataBinding!!, so the animator is cancelled
     * before the view is torn down.
     */
    override fun onDestroyView() {
        slideAnimator?.cancel()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Registration happens on every start, paired with the unregister in onStop, so the
        // screen reacts only while it is visible.
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
                broadcastReceiver!!, IntentFilter("pushNotification")
            )
        }
    }

    /**
     * Mirrors onStart, passing the same receiver object that was registered, which is how
     * LocalBroadcastManager finds the registration to remove.
     */
    override fun onStop() {
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(
                broadcastReceiver!!
            )
        }
        super.onStop()
    }
}
