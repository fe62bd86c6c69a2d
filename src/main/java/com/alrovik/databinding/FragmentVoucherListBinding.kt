/*
 * Holds the voucher-list screen's list, loading animation, empty-state block, heading and message
 * texts, and the promo-code field with its apply button. For variable 53, the apply button calls
 * VoucherListViewModel.applyPromoCode; the click passes no text from etPromocode.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.voucher_list.VoucherListViewModel

class FragmentVoucherListBinding(root: View) : ViewDataBinding(root) {
    val rvVouchers: RecyclerView = root.findViewById(R.id.rvVouchers)
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val llNoData: View = root.findViewById(R.id.llNoData)
    val tvAvailableVouchers: TextView = root.findViewById(R.id.tvAvailableVouchers)
    val tvMessage: TextView = root.findViewById(R.id.tvMessage)
    val etPromocode: EditText = root.findViewById(R.id.etPromocode)
    val btnApply: Button = root.findViewById(R.id.btnApply)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 53) return false
        // The cast throws on a null value or another type, leaving the button without a listener.
        val viewModel = value as VoucherListViewModel
        btnApply.setOnClickListener { viewModel.applyPromoCode() }
        return true
    }
}
