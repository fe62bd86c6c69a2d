/*
 * Builds the item sheet from two JSON arguments, keeping the quantity in the fragment and the
 * add-on choice in the checkboxes themselves. setupUI parses the product and order line and adds
 * one CheckBox per add-on; plus and minus change the count; btnAddClick reads the checked boxes,
 * builds the finished line and hands it back as a fragment result before leaving.
 */
package com.alrovik.ui.menu_addon_ingredients

import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.alrovik.R
import com.alrovik.data.model.DineInMenu
import com.alrovik.data.model.OrderItem
import com.alrovik.data.model.OrderItemAddon
import com.alrovik.databinding.FragmentMenuAddonIngredientsBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint

/**
 * The dine-in item sheet: the product, its options (add-ons) where it has them, and the quantity;
 * Add sends the dine-in menu the result "menu_addon_ingredients": `savedOrderItem` (the chosen line
 * in a list), `orderItem` (the line as the menu gave it, JSON) and `position`.
 */
@AndroidEntryPoint(BaseFragment::class)
class MenuAddonIngredients :
    Hilt_MenuAddonIngredients<FragmentMenuAddonIngredientsBinding, MenuAddonIngredientsViewModel>(), MenuAddonIngredientsNavigator {

    private val sheetViewModel: MenuAddonIngredientsViewModel by viewModels()
    private lateinit var product: DineInMenu
    private lateinit var orderItem: OrderItem
    private var quantity = 1

    override fun getBindingVariable(): Int = 65
    override fun getLayoutId(): Int = R.layout.fragment_menu_addon_ingredients
    override fun getViewModel(): MenuAddonIngredientsViewModel {
        sheetViewModel.setNavigator(this)
        return sheetViewModel
    }

    override fun setupUI() {
        product = Gson().fromJson(requireArguments().getString("product"), DineInMenu::class.java)
        orderItem = Gson().fromJson(requireArguments().getString("orderItem"), OrderItem::class.java)
        // Never below 1: an order line with quantity 0 starts at 1, one with 3 starts at 3; each
        // setupUI call restarts the count from the order line.
        quantity = maxOf(1, orderItem.quantity)
        viewDataBinding!!.tvProductName.text = product.name
        viewDataBinding!!.tvPrice.text = "${Application.currencySymbol}${Application.format(product.price)}"
        for (addon in product.addons.orEmpty()) {
            viewDataBinding!!.llAddons.addView(CheckBox(requireActivity()).apply {
                text = "${addon.addon_name} +${Application.currencySymbol}${Application.format(addon.price)}"
                // The add-on itself rides in the tag; btnAddClick casts it back to OrderItemAddon.
                tag = addon
            })
        }
        showQuantity()
    }

    private fun showQuantity() {
        viewDataBinding!!.tvQuantity.text = quantity.toString()
    }

    override fun ivPlusClick() {
        quantity++
        showQuantity()
    }

    override fun ivMinusClick() {
        // Stops at 1: a tap at 1 leaves it at 1.
        if (quantity > 1) quantity--
        showQuantity()
    }

    override fun btnAddClick() {
        val addons = ArrayList<OrderItemAddon>()
        val list = viewDataBinding!!.llAddons
        for (i in 0 until list.childCount) {
            val box = list.getChildAt(i) as CheckBox
            // Each chosen add-on counts once, whatever the item quantity: its total is its price,
            // so add-ons at 0.50 and 1.25 give addons_price 1.75, summed as Double and narrowed to
            // Float.
            if (box.isChecked) addons.add((box.tag as OrderItemAddon).copy(quantity = 1, total = (box.tag as OrderItemAddon).price))
        }
        val chosen = orderItem.copy(
            quantity = quantity, order_item_addons = addons,
            addons_price = addons.sumOf { it.total.toDouble() }.toFloat()
        )
        // Sent on the activity's fragment manager, so the listener must be registered there under
        // the same key; the result is held until that listener is started, which lets the pop
        // follow at once.
        requireActivity().supportFragmentManager.setFragmentResult("menu_addon_ingredients", Bundle().apply {
            putSerializable("savedOrderItem", arrayListOf(chosen))
            // The order line's JSON as received, not the edited line.
            putString("orderItem", requireArguments().getString("orderItem"))
            putInt("position", requireArguments().getInt("position"))
        })
        findNavController().popBackStack()
    }

    override fun ivBackClick() {
        findNavController().popBackStack()
    }
}
