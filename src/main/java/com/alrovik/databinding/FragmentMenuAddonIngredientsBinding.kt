/*
 * Exposes the product name, price, quantity text and addon container. On id 65, setVariable wires
 * the back, plus, minus and add taps to a MenuAddonIngredientsViewModel.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.menu_addon_ingredients.MenuAddonIngredientsViewModel

class FragmentMenuAddonIngredientsBinding(root: View) : ViewDataBinding(root) {
    val tvProductName: TextView = root.findViewById(R.id.tvProductName)
    val tvPrice: TextView = root.findViewById(R.id.tvPrice)
    val tvQuantity: TextView = root.findViewById(R.id.tvQuantity)
    val llAddons: LinearLayout = root.findViewById(R.id.llAddons)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 65) return false
        val viewModel = value as MenuAddonIngredientsViewModel
        root.findViewById<View>(R.id.ivBack).setOnClickListener { viewModel.ivBackClick() }
        // Plus and minus only call the view model. This class never changes tvQuantity or tvPrice,
        // and never fills llAddons.
        root.findViewById<View>(R.id.ivPlus).setOnClickListener { viewModel.ivPlusClick() }
        root.findViewById<View>(R.id.ivMinus).setOnClickListener { viewModel.ivMinusClick() }
        root.findViewById<View>(R.id.btnAdd).setOnClickListener { viewModel.btnAddClick() }
        return true
    }
}
