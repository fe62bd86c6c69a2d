/*
 * Looks up every view of the order-tracking screen once, when built, and hands them to the screen
 * to fill. These include the shared header, two lists, the amount texts and the rows that hold
 * them, payment, instruction and reservation details, the Lottie status animation and the custom
 * StepProgressBar. The fields only hold views; they set no text or visibility. setVariable joins
 * the two clicks this binding owns, add-review and back-home, to TrackOrderViewModel under
 * variable 50.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.common.StepProgressBar
import com.alrovik.ui.track_order.TrackOrderViewModel

class FragmentTrackOrderBinding(root: View) : ViewDataBinding(root) {
    /**
     * LayoutHeaderBinding looks up its back arrow and title only inside the view with id included,
     * so the header's ids are read from that subtree alone.
     */
    val included = LayoutHeaderBinding(root.findViewById(R.id.included))
    /**
     * Every field type is non-null, so an id missing from the layout throws during construction. A
     * view whose class differs from the declared type throws a ClassCastException at the
     * assignment.
     */
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val nestedScrollView: View = root.findViewById(R.id.nestedScrollView)
    val rvCartItems: RecyclerView = root.findViewById(R.id.rvCartItems)
    val rvSurchages: RecyclerView = root.findViewById(R.id.rvSurchages)
    val tvOrderTitle: TextView = root.findViewById(R.id.tvOrderTitle)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvOrderThankYouMessage: TextView = root.findViewById(R.id.tvOrderThankYouMessage)
    val tvCardDetails: TextView = root.findViewById(R.id.tvCardDetails)
    val tvPaymentMethodName: TextView = root.findViewById(R.id.tvPaymentMethodName)
    val tvSubtotal: TextView = root.findViewById(R.id.tvSubtotal)
    val tvServiceFee: TextView = root.findViewById(R.id.tvServiceFee)
    val tvDiscount: TextView = root.findViewById(R.id.tvDiscount)
    val tvRewardDiscountLabel: TextView = root.findViewById(R.id.tvRewardDiscountLabel)
    val tvRewardDiscount: TextView = root.findViewById(R.id.tvRewardDiscount)
    val tvTipAmount: TextView = root.findViewById(R.id.tvTipAmount)
    val tvDeliveryFee: TextView = root.findViewById(R.id.tvDeliveryFee)
    val tvCharityAmount: TextView = root.findViewById(R.id.tvCharityAmount)
    val tvCharityMessage: TextView = root.findViewById(R.id.tvCharityMessage)
    val tvWalletAmount: TextView = root.findViewById(R.id.tvWalletAmount)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    val tvInstructionsTitle: TextView = root.findViewById(R.id.tvInstructionsTitle)
    val tvInstructions: TextView = root.findViewById(R.id.tvInstructions)
    val tvDeliveryInstructionsTitle: TextView = root.findViewById(R.id.tvDeliveryInstructionsTitle)
    val tvDeliveryInstructions: TextView = root.findViewById(R.id.tvDeliveryInstructions)
    val txtCard: TextView = root.findViewById(R.id.txtCard)
    val txtAmount: TextView = root.findViewById(R.id.txtAmount)
    val tvReservationName: TextView = root.findViewById(R.id.tvReservationName)
    val tvReservationEmail: TextView = root.findViewById(R.id.tvReservationEmail)
    val tvReservationPhone: TextView = root.findViewById(R.id.tvReservationPhone)
    val tvReservationGuest: TextView = root.findViewById(R.id.tvReservationGuest)
    val tvReservationDateTime: TextView = root.findViewById(R.id.tvReservationDateTime)
    val tvReservationInstructions: TextView = root.findViewById(R.id.tvReservationInstructions)
    /**
     * These containers are held as plain View, so only View members such as visibility can be used
     * on them without a cast.
     */
    val llOrderDetails: View = root.findViewById(R.id.llOrderDetails)
    val llReservationDetails: View = root.findViewById(R.id.llReservationDetails)
    val llServiceCharge: View = root.findViewById(R.id.llServiceCharge)
    val llDiscount: View = root.findViewById(R.id.llDiscount)
    val llRewardDiscount: View = root.findViewById(R.id.llRewardDiscount)
    val llTipAmount: View = root.findViewById(R.id.llTipAmount)
    val llDelivery: View = root.findViewById(R.id.llDelivery)
    val llCharityAmount: View = root.findViewById(R.id.llCharityAmount)
    val llSurcharges: View = root.findViewById(R.id.llSurcharges)
    val llWalletAmount: View = root.findViewById(R.id.llWalletAmount)
    val llAddReview: View = root.findViewById(R.id.llAddReview)
    val cvInstruction: View = root.findViewById(R.id.cvInstruction)
    val cvDeliveryInstruction: View = root.findViewById(R.id.cvDeliveryInstruction)
    val first: View = root.findViewById(R.id.first)
    val second: View = root.findViewById(R.id.second)
    val btnBackHome: View = root.findViewById(R.id.btnBackHome)
    val ivMethod: ImageView = root.findViewById(R.id.ivMethod)
    val orderStatusView: LottieAnimationView = root.findViewById(R.id.orderStatusView)
    val stateProgressBar: StepProgressBar = root.findViewById(R.id.stateProgressBar)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Other ids return false and leave both listeners unset; for 50, the cast throws on a null
        // value or on a different type.
        if (variableId != 50) return false
        val viewModel = value as TrackOrderViewModel
        // Both listeners capture this view model and call it at click time. A later bind with
        // another view model replaces them, since each view keeps a single click listener.
        llAddReview.setOnClickListener { viewModel.addReviewClick() }
        btnBackHome.setOnClickListener { viewModel.backHomeClick() }
        return true
    }
}
