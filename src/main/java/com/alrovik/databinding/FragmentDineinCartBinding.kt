/*
 * Holds the dine-in cart list, table and total texts, empty container and place-order button. With
 * id 64, setVariable links two clicks to a DineInCartViewModel; any other id returns false.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R
import com.alrovik.ui.dinein_cart.DineInCartViewModel

class FragmentDineinCartBinding(root: View) : ViewDataBinding(root) {
    val rvCart: RecyclerView = root.findViewById(R.id.rvCart)
    val tvTable: TextView = root.findViewById(R.id.tvTable)
    val tvTotal: TextView = root.findViewById(R.id.tvTotal)
    val llEmpty: View = root.findViewById(R.id.llEmpty)
    val btnPlaceOrder: Button = root.findViewById(R.id.btnPlaceOrder)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 64) return false
        val viewModel = value as DineInCartViewModel
        // ivBack is not kept as a field. It is searched for on each setVariable call and only gets
        // the click that calls ivBackClick().
        root.findViewById<View>(R.id.ivBack).setOnClickListener { viewModel.ivBackClick() }
        btnPlaceOrder.setOnClickListener { viewModel.btnPlaceOrderClick() }
        return true
    }
}
