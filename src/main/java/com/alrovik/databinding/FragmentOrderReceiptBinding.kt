/*
 * Looks up the order-receipt layout's views once, when the binding is built. These are the shared
 * header through LayoutHeaderBinding, the item and surcharge lists, the amount and order-detail
 * texts, and the card blocks for a failed reason and for instructions. The fields only expose
 * these views for the screen to fill. setVariable joins the one click this binding owns, the
 * add-review text, to ReceiptViewModel under variable 32.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrovik.R
import com.alrovik.ui.order_receipt.ReceiptViewModel

class FragmentOrderReceiptBinding(root: View) : ViewDataBinding(root) {
    /**
     * LayoutHeaderBinding searches only inside the view with id included, so its back arrow and
     * title come from that subtree alone.
     */
    val included = LayoutHeaderBinding(root.findViewById(R.id.included))
    /**
     * Each lookup runs in the constructor and every field has a non-null type, so an id missing
     * from the layout makes construction throw instead of leaving a null field.
     */
    val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout)
    val nestedScrollView: View = root.findViewById(R.id.nestedScrollView)
    val rvCartItems: RecyclerView = root.findViewById(R.id.rvCartItems)
    val rvSurchages: RecyclerView = root.findViewById(R.id.rvSurchages)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvOrderId: TextView = root.findViewById(R.id.tvOrderId)
    val tvOrderType: TextView = root.findViewById(R.id.tvOrderType)
    val tvOrderStatus: TextView = root.findViewById(R.id.tvOrderStatus)
    val tvSubTotal: TextView = root.findViewById(R.id.tvSubTotal)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    val tvDiscount: TextView = root.findViewById(R.id.tvDiscount)
    val tvRewardDiscount: TextView = root.findViewById(R.id.tvRewardDiscount)
    val tvServiceFee: TextView = root.findViewById(R.id.tvServiceFee)
    val tvCardDetails: TextView = root.findViewById(R.id.tvCardDetails)
    val tvAddress: TextView = root.findViewById(R.id.tvAddress)
    val tvDeliveryFee: TextView = root.findViewById(R.id.tvDeliveryFee)
    val tvAddReview: TextView = root.findViewById(R.id.tvAddReview)
    val tvTipAmount: TextView = root.findViewById(R.id.tvTipAmount)
    val tvFailedReasonLabel: TextView = root.findViewById(R.id.tvFailedReasonLabel)
    val tvFailedReason: TextView = root.findViewById(R.id.tvFailedReason)
    val tvCharityAmount: TextView = root.findViewById(R.id.tvCharityAmount)
    val tvWalletAmount: TextView = root.findViewById(R.id.tvWalletAmount)
    val tvInstructionsTitle: TextView = root.findViewById(R.id.tvInstructionsTitle)
    val tvInstructions: TextView = root.findViewById(R.id.tvInstructions)
    val tvDeliveryInstructionsTitle: TextView = root.findViewById(R.id.tvDeliveryInstructionsTitle)
    val tvDeliveryInstructions: TextView = root.findViewById(R.id.tvDeliveryInstructions)
    val cvFailedReason: View = root.findViewById(R.id.cvFailedReason)
    val cvInstruction: View = root.findViewById(R.id.cvInstruction)
    val cvDeliveryInstruction: View = root.findViewById(R.id.cvDeliveryInstruction)
    val llSurcharges: View = root.findViewById(R.id.llSurcharges)
    val ivMethod: ImageView = root.findViewById(R.id.ivMethod)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        // Ids other than 32 return false; for 32, a null value or one that is not a
        // ReceiptViewModel makes the cast throw.
        if (variableId != 32) return false
        val viewModel = value as ReceiptViewModel
        // The listener holds the view model and calls it at click time; binding again replaces it,
        // since a view keeps one click listener.
        tvAddReview.setOnClickListener { viewModel.addReviewClick() }
        return true
    }
}
