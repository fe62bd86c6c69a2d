/*
 * Looks up the credits screen's views once from the root: the transaction list, loading animation
 * and container, card details, balance, add button, and amount radio buttons with a custom option.
 * No listener is attached anywhere in this class.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.ui.credit.CreditViewModel

class FragmentCreditsBinding(root: View) : ViewDataBinding(root) {
    val rvTransactionHistory: RecyclerView = root.findViewById(R.id.rvTransactionHistory)
    val lodingView: LottieAnimationView = root.findViewById(R.id.lodingView)
    val llCard: View = root.findViewById(R.id.llCard)
    val btnAdd: Button = root.findViewById(R.id.btnAdd)
    /**
     * No check listener is set on rgAmount or its four buttons here, so reading which amount is
     * chosen is left to other code.
     */
    val rgAmount: RadioGroup = root.findViewById(R.id.rgAmount)
    val rb50: RadioButton = root.findViewById(R.id.rb50)
    val rb100: RadioButton = root.findViewById(R.id.rb100)
    val rb150: RadioButton = root.findViewById(R.id.rb150)
    val rbCustom: RadioButton = root.findViewById(R.id.rbCustom)
    val tvBalance: TextView = root.findViewById(R.id.tvBalance)
    val tvCardNumber: TextView = root.findViewById(R.id.tvCardNumber)
    val tvRecentTransactionLabel: TextView = root.findViewById(R.id.tvRecentTransactionLabel)
    val ivMethod: ImageView = root.findViewById(R.id.ivMethod)
    val llLoading: View = root.findViewById(R.id.llLoading)

    /** The screen's clicks are set by the fragment itself; the view model only has to be accepted. */
    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 11 && value is CreditViewModel
}
