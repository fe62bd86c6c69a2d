/*
 * Loads the dine-in cart from Room on a background thread into items and shows the rows with their
 * total. On place order it turns each row into an order line and sends the lines with the table
 * and restaurant fields through DineInCartViewModel. The createdOrder argument decides create or
 * update: null targets epos/orders, otherwise epos/orders/<id>. On success it sets the fragment
 * result and pops back.
 */
package com.alrovik.ui.dinein_cart

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import com.alrovik.R
import com.alrovik.data.adapter.DineinCartAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CreateOrderParamsItem
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.DineInCartItem
import com.alrovik.databinding.FragmentDineinCartBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.showToast
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint

/**
 * The dine-in cart: lists the Room dine-in cart and places the dine-in order on the restaurant's
 * EPOS, or updates the order already placed for the table; the answer goes back to the dine-in
 * menu as the result "createdOrder" (`order_created`, `created_order` as JSON).
 */
@AndroidEntryPoint(BaseFragment::class)
class DineInCart : Hilt_DineInCart<FragmentDineinCartBinding, DineInCartViewModel>(), DineInCartNavigator {

    private val cartViewModel: DineInCartViewModel by viewModels()
    private val args: DineInCartArgs by navArgs()
    /**
     * Shared by the adapter and btnPlaceOrderClick. It is refilled only on the UI thread, after
     * the database read.
     */
    private val items = ArrayList<DineInCartItem>()

    override fun getBindingVariable(): Int = 64
    override fun getLayoutId(): Int = R.layout.fragment_dinein_cart
    override fun getViewModel(): DineInCartViewModel {
        cartViewModel.setNavigator(this)
        return cartViewModel
    }

    /**
     * Parsed again on every read. Gson returns null for a null JSON argument, which marks an order
     * not yet placed.
     */
    private val createdOrder: CreatedOrder? get() = Gson().fromJson(args.createdOrder, CreatedOrder::class.java)

    override fun setupUI() {
        viewDataBinding!!.tvTable.text = "Table ${args.tableNumber ?: ""} · ${args.guests} guests"
        viewDataBinding!!.btnPlaceOrder.text = if (createdOrder == null) "Place order" else "Update order"
        viewDataBinding!!.rvCart.layoutManager = LinearLayoutManager(requireActivity())
        viewDataBinding!!.rvCart.adapter = DineinCartAdapter(items)
        // Room is read off the main thread and the rows are handed back through runOnUiThread.
        // activity?. drops the update once the fragment is detached.
        Thread {
            val rows = Application.appDatabase!!.dineinCartItemDao().getAll()
            activity?.runOnUiThread {
                items.clear()
                items.addAll(rows)
                viewDataBinding!!.rvCart.adapter!!.notifyDataSetChanged()
                viewDataBinding!!.llEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                viewDataBinding!!.btnPlaceOrder.isEnabled = items.isNotEmpty()
                // The total is the sum of the row totals. For example, rows of 4.5 and 3 show
                // "Total: £7.50" when no currency symbol is stored.
                viewDataBinding!!.tvTotal.text =
                    "Total: ${Application.currencySymbol}${Application.format(items.sumOf { it.total.toDouble() })}"
            }
        }.start()
    }

    override fun setupObserver() {
        // EventObserver unwraps each Event from lvSaveOrder. The when below branches on its
        // status.
        cartViewModel.lvSaveOrder.observe(viewLifecycleOwner, EventObserver {
            when (it.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> {
                    progressDialog.dismiss()
                    // The result goes on the activity's fragment manager under "createdOrder"
                    // before the pop, so it waits for the menu's listener.
                    requireActivity().supportFragmentManager.setFragmentResult("createdOrder", Bundle().apply {
                        putBoolean("order_created", true)
                        putString("created_order", Gson().toJson(it.data))
                    })
                    findNavController().popBackStack()
                }
                else -> {
                    progressDialog.dismiss()
                    showToast(it.message, requireActivity())
                }
            }
        })
    }

    override fun btnPlaceOrderClick() {
        // The button is disabled while the cart is empty, but this guard also stops an empty order
        // from being sent.
        if (items.isEmpty()) return
        val order = createdOrder
        val restaurant = Gson().fromJson(args.restaurant, BusinessRestaurant::class.java)
        val updaterId = myPreferences.dineinUser?.id?.toString()
        // Each Room row becomes one order line; order_id is null for a new order.
        val lines = items.map { row ->
            CreateOrderParamsItem().apply {
                // a line already on the order keeps its id; a new line gets one from the EPOS
                id = if (order?.order_items?.any { it.id == row.id.toString() } == true) row.id.toString() else null
                // An existing line keeps its id. For example, if the order has item "15", row 15
                // keeps "15" and row 16 gets null.
                order_id = order?.id?.toString()
                product_id = row.menu_id.toString()
                product_name = row.menu_name
                quantity = row.quantity
                price = row.menu_price
                addons_price = row.addon_price
                ingredients_price = row.ingredients_price
                instruction_price = row.instruction_price
                special_instruction = row.instruction
                sent_to_kitchen = row.sent_to_kitchen
                updater_id = updaterId
                // sub_total and total both take the row's total.
                sub_total = row.total
                total = row.total
                order_item_addons = row.order_item_addons
                order_item_ingredients = row.order_item_ingredients
            }
        }
        // customer_id is null when the restaurant argument or its epos_customer is missing. The
        // map's values are nullable to allow that.
        val body = hashMapOf<String, String?>(
            "order_items" to Gson().toJson(lines),
            "device_id" to myPreferences.deviceId(),
            "table_id" to args.tableId,
            "no_guest" to args.guests.toString(),
            "customer_id" to restaurant?.epos_customer?.id,
            "updater_id" to updaterId,
            "order_type" to "Dine in",
            "order_type_id" to "1",
            "order_status_id" to "12"
        )
        // An order that is already placed is updated at its own path. Either way the request
        // carries the business_id argument.
        cartViewModel.executeSaveOrder(if (order == null) "epos/orders" else "epos/orders/${order.id}", body, args.business_id)
    }

    /**
     * Going back pops without setting a result, so the menu gets no createdOrder.
     */
    override fun ivBackClick() {
        findNavController().popBackStack()
    }
}
