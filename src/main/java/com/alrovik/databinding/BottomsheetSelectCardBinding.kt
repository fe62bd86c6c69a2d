/*
 * Binds SelectCard's sheet to its views, looking each one up by id once, when the binding is made.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.payment.PaymentViewModel

/** SelectCard's sheet; its rows take their clicks from PaymentMethodsAdapter. */
class BottomsheetSelectCardBinding(root: View) : ViewDataBinding(root) {
    val txtAmount: TextView = root.findViewById(R.id.txtAmount)
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val rvPaymentMethods: RecyclerView = root.findViewById(R.id.rvPaymentMethods)

    /**
     * Accepts only variable id 41 with a PaymentViewModel value, and keeps nothing.
     */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 41 && value is PaymentViewModel
}
