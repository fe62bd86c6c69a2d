/*
 * Exposes the payment screen's total, payment-method row and text, and place-order button; for
 * variable 41 the button's click goes to PaymentViewModel.placeOrderClick.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.payment.PaymentViewModel

class FragmentPaymentBinding(root: View) : ViewDataBinding(root) {
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    val llPaymentMethod: View = root.findViewById(R.id.llPaymentMethod)
    val tvPaymentMethod: TextView = root.findViewById(R.id.tvPaymentMethod)
    val btnPlaceOrder: Button = root.findViewById(R.id.btnPlaceOrder)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 41) return false
        // A null or differently typed value makes this cast throw, so the button is then left
        // without a listener.
        val viewModel = value as PaymentViewModel
        btnPlaceOrder.setOnClickListener { viewModel.placeOrderClick() }
        return true
    }
}
