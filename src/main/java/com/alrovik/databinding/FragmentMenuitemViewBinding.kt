/*
 * Looks up the sheet's data and loading containers, image card, title, description, variant and
 * addon lists, quantity controls, totals and add-to-basket row once from the root. setVariable
 * returns true for id 26 whatever the value is, even null, and binds nothing, since no view model
 * type is checked.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.alrovik.R

/** The item sheet's views; the sheet wires their clicks itself (its navigator has none). */
class FragmentMenuitemViewBinding(root: View) : ViewDataBinding(root) {
    val llData: LinearLayout = root.findViewById(R.id.llData)
    val llLoading: LinearLayout = root.findViewById(R.id.llLoading)
    val cvMenuImage: CardView = root.findViewById(R.id.cvMenuImage)
    val ivItem: ImageView = root.findViewById(R.id.ivItem)
    val tvMenuTitle: TextView = root.findViewById(R.id.tvMenuTitle)
    val tvMenuItemDescription: TextView = root.findViewById(R.id.tvMenuItemDescription)
    val rvMenuVariants: RecyclerView = root.findViewById(R.id.rvMenuVariants)
    val rvAddons: RecyclerView = root.findViewById(R.id.rvAddons)
    /**
     * ivMinus, ivPlus and llAddToBasket get no listeners from this class, and tvQuantity and
     * tvAddOnTotal are never recomputed here.
     */
    val ivMinus: ImageView = root.findViewById(R.id.ivMinus)
    val tvQuantity: TextView = root.findViewById(R.id.tvQuantity)
    val ivPlus: ImageView = root.findViewById(R.id.ivPlus)
    val tvAddOnTotal: TextView = root.findViewById(R.id.tvAddOnTotal)
    val llAddToBasket: LinearLayout = root.findViewById(R.id.llAddToBasket)
    val tvCartTotal: TextView = root.findViewById(R.id.tvCartTotal)

    override fun setVariable(variableId: Int, value: Any?): Boolean = variableId == 26
}
