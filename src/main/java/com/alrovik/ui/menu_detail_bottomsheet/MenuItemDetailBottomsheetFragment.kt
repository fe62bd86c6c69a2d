/*
 * Shows one menu item in a bottom sheet and turns the user's choice of size, add-ons and quantity
 * into a row in a local cart table: the delivery cart through cartDao, or the dine-in cart through
 * dineinCartItemDao, picked by the "isDineIn" argument. setupUI parses the "menu_data" JSON
 * argument, starts a background read of the cart summary, wires both adapters and asks the view
 * model for full details, which come back through setupObserver and fill the size list and the
 * add-on feed. Size taps, add-on taps and the plus and minus buttons all change shared fields
 * (selectedVariant, addOnTotal, addonsFeed and the lazily created cart item), then recompute
 * prices through updateCartItem or updateDineInCartItem. Add to basket checks the add-on limits,
 * saves on a worker thread, posts the "menu_item_add" fragment result and dismisses the sheet.
 */
package com.alrovik.ui.menu_detail_bottomsheet

import android.animation.Animator
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alrovik.R
import com.alrovik.data.adapter.AddonsAdapter
import com.alrovik.data.adapter.MenuVariantAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.DineInCartItem
import com.alrovik.data.model.Header
import com.alrovik.data.model.MainAddOn
import com.alrovik.data.model.Menu
import com.alrovik.data.model.SubAddOn
import com.alrovik.data.model.Variant
import com.alrovik.databinding.FragmentMenuitemViewBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import java.lang.reflect.Type

/**
 * Hilt-injected bottom sheet whose binding and view model types come from the generic arguments;
 * it also serves as the MenuItemDetailNavigator that getViewModel hands to the view model.
 */
@AndroidEntryPoint(BaseBottomSheetFragment::class)
class MenuItemDetailBottomsheetFragment :
    Hilt_MenuItemDetailBottomsheetFragment<FragmentMenuitemViewBinding, MenuItemDetailViewModel>(),
    MenuItemDetailNavigator {

    /**
     * Starts as the item parsed from the "menu_data" argument; the observer then replaces it with
     * the fetched details and copies their variants into menu_details and dinein_menu_details.
     */
    private var menuItem: Menu? = null
    /**
     * Delivery cart row under construction; it stays null until createFirstItem runs and is used
     * only when isDineIn is false.
     */
    private var cartItem: CartItem? = null
    /**
     * Dine-in counterpart of cartItem; it is created by createDineInFirstItem and used only when
     * isDineIn is true.
     */
    private var dineinCartItem: DineInCartItem? = null
    /**
     * Filled on a background thread by fetchCartSummary, so it can still be null when the UI first
     * reads it; its total is added to this item's total in the "Total:" label.
     */
    private var cartSummary: CartSummary? = null
    /**
     * Running sum of the prices of the ticked sub add-ons; onAddonSelect adds and subtracts, a
     * size change resets it to 0, and the update methods copy it into addon_price.
     */
    private var addOnTotal: Float = 0f
    private val menuitemViewModel: MenuItemDetailViewModel by viewModels()
    private var addonUrl: String? = null
    /**
     * Chosen size; updateViews sets it to the first variant, a size tap replaces it, and pricing
     * and saving do nothing without it.
     */
    private var selectedVariant: Variant? = null
    /**
     * Last successful detail response; manageAdapter rebuilds the size list from its variants and
     * does nothing while it is null.
     */
    private var productDetails: Menu? = null
    private var variantAdapter: MenuVariantAdapter? = null
    /**
     * Backing list of variantAdapter; the same instance is cleared and refilled so the adapter
     * keeps its reference.
     */
    private val variants: ArrayList<Variant> = ArrayList()
    private var addonAdapter: AddonsAdapter? = null
    /**
     * Add-on groups of the selected size; a non-empty list sends updateCartItem and
     * insertUpdateDataBase down their add-on branches, and onAddonSelect finds a tapped sub
     * add-on's group here.
     */
    private val mainAddOns: ArrayList<MainAddOn> = ArrayList()
    /**
     * Mixed rows for AddonsAdapter: MainAddOn groups first, in mainAddOns order, then a Header and
     * the SubAddOn rows appended for each group the user opens.
     */
    private val addonsFeed: ArrayList<Any?> = ArrayList()
    /**
     * Becomes true after a save; from then on, minus at quantity 1 deletes the row and closes the
     * sheet instead of hiding the minus button.
     */
    private var alreadyInDb: Boolean = false
    /**
     * Gson needs these reflected list types to deserialize JSON arrays into typed lists, as
     * setAddOnSimpleName does with the stored mainAddons string.
     */
    private val addonsType: Type = object : TypeToken<ArrayList<MainAddOn?>?>() {}.type
    private val varaintsType: Type = object : TypeToken<ArrayList<Variant?>?>() {}.type
    /**
     * Copied from the argument's showImage flag in setupUI and not refreshed from the fetched
     * details; it decides whether the image card is shown.
     */
    private var showImages: Boolean = false
    /**
     * Read once from the arguments; every branch between delivery and dine-in, including which DAO
     * is used, depends on it.
     */
    private var isDineIn: Boolean = false
    /**
     * Registers this fragment as navigator on every call before returning the shared view model.
     */
    override fun getViewModel(): MenuItemDetailViewModel
        {
            menuitemViewModel.setNavigator(this)
            return menuitemViewModel
        }
    override fun getBindingVariable(): Int
        = 26
    override fun getLayoutId(): Int
        = R.layout.fragment_menuitem_view

    /**
     * Above API level 21 the sheet uses BottomSheetDialogTheme; older devices keep the theme from
     * the base class.
     */
    override fun getTheme(): Int {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme
        }
        return super.getTheme()
    }

    /**
     * Arguments are read first because fetchCartSummary depends on isDineIn and fetchItemDetails
     * dereferences menuItem's id; adapters are set before the request so the observer's
     * notifyDataSetChanged calls find them.
     */
    override fun setupUI() {
        val gson = Gson()
        menuItem = gson.fromJson(requireArguments().getString("menu_data"), Menu::class.java)
        isDineIn = requireArguments().getBoolean("isDineIn", false)
        if (menuItem != null) {
            showImages = menuItem!!.showImage
        }
        // Both lists scroll vertically inside the sheet; nested scrolling is turned off for them
        // in setAdapters.
        viewDataBinding.rvMenuVariants.layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        viewDataBinding.rvAddons.layoutManager = LinearLayoutManager(
            getActivity(),
            RecyclerView.VERTICAL,
            false
        )
        // Returns at once; the summary arrives later on its own thread.
        fetchCartSummary()
        setAdapters()

        fetchItemDetails()
        setListeners()
    }

    /**
     * Plus and minus run their counters on new worker threads, and those methods post label
     * changes back with runOnUiThread; add to basket starts on the main thread.
     */
    private fun setListeners() {
        viewDataBinding.ivMinus.setOnClickListener { v ->
            Thread(Runnable {
                decrementCounter()
            }).start()
        }
        viewDataBinding.ivPlus.setOnClickListener { v ->
            Thread(Runnable {
                incrementCounter()
            }).start()
        }
        // Creating and repricing the cart item first guarantees that addToBasket finds a non-null
        // item with current prices and a quantity of at least 1.
        viewDataBinding.llAddToBasket.setOnClickListener { v ->
            if (isDineIn){
                createDineInFirstItem()
                updateDineInCartItem()
            }else {
                createFirstItem()
                updateCartItem()
            }
            addToBasket()
        }
    }

    /**
     * Validation stops at the first add-on group in the feed whose selected count is outside its
     * range; for example, mini count 2 with one selection gives "Please select at least 2 ..." and
     * nothing is saved.
     */
    private fun addToBasket() {
        try {
            var error = ""
            for (feedObj in addonsFeed) {
                if (feedObj is MainAddOn) {
                    val addOn = feedObj
                    if (addOn.mainaddons_mini_count > addOn.selectedSubAddons) {
                        error = "Please select at least " + addOn.mainaddons_mini_count + " " + addOn.mainaddons_name
                        break
                    } else if (addOn.mainaddons_count < addOn.selectedSubAddons) {
                        error = "You can only select up to " + addOn.mainaddons_count + " " + addOn.mainaddons_name
                        break
                    }
                }
            }
            if (error.isNotEmpty()) {
                showToast(error, requireActivity())
            } else {
                // Checks run in this order: a missing size comes before a zero quantity, and the
                // quantity is read from whichever cart item isDineIn selects.
                if (selectedVariant == null) {
                    showToast("Please select size first", requireActivity())
                } else if (isDineIn && dineinCartItem!!.quantity == 0) {
                    showToast("Please enter quantity", requireActivity())
                } else if (!isDineIn && cartItem!!.quantity == 0) {
                    showToast("Please enter quantity", requireActivity())
                } else {
                    // Database work runs off the main thread; the total label is set through
                    // runOnUiThread, and the empty "menu_item_add" result tells the activity-level
                    // listener that the cart changed before the sheet closes.
                    Thread {
                        insertUpdateDataBase()
                        fetchCartSummary()
                        requireActivity().runOnUiThread {
                            alreadyInDb = true
                            viewDataBinding.tvCartTotal.text =
                                "Total: " + Application.currencySymbol + Application.format(cartSummary!!.total)
                        }
                        requireActivity().supportFragmentManager.setFragmentResult("menu_item_add", Bundle())
                        dismiss()
                    }.start()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * saveSelectedAddons runs first so the chosen add-ons JSON and addon_name are on the item
     * before it is written. Dine-in rows are inserted directly, while delivery rows are first
     * looked up so that a matching row only gains quantity.
     */
    private fun insertUpdateDataBase() {
        try {
            saveSelectedAddons()
            if (isDineIn) {
                Application.appDatabase!!.dineinCartItemDao().insertAll(dineinCartItem)
            } else {
                if (selectedVariant != null) {
                    var sizeName: String? = null
                    // The percentage is deducted from the variant price. For example, price 10.00
                    // with productPercentage 20 gives discount 2.00 and a stored menu_price of
                    // 8.00.
                    var discount =
                        selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
                    // With no add-on groups, the lookup key is the size name, blanked when it
                    // equals the menu name ignoring case: menu "Pizza" with size "pizza" gives "",
                    // with size "Large" gives "Large". If the menu has no variants the key stays
                    // null.
                    if (mainAddOns.size == 0) {
                        if (menuItem!!.variants?.isNotEmpty() == true) {
                            sizeName = selectedVariant!!.sub_name
                            sizeName = if (menuItem!!.menu_name.equals(sizeName, ignoreCase = true)) {
                                ""
                            } else {
                                selectedVariant!!.sub_name
                            }
                            discount = selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
                        }
                        // A hit means this menu item and size is already in the cart, so the else
                        // branch merges into that row instead of inserting.
                        val cartMenuItem =
                            Application.appDatabase!!.cartDao().getCartMenuItem(menuItem!!.id, sizeName)
                        if (cartMenuItem == null) {
                            // New row: total is quantity times the sum of unit price and add-on
                            // price; for example, quantity 2, price 8.00 and add-ons 1.50 give
                            // 19.00.
                            cartItem!!.menu_price = selectedVariant!!.orginal_price - discount
                            cartItem!!.menu_id = selectedVariant!!.menu_id
                            cartItem!!.id = selectedVariant!!.id
                            cartItem!!.menu_name = menuItem!!.menu_name
                            cartItem!!.menu_size =
                                if (menuItem!!.menu_name.equals(selectedVariant!!.sub_name, ignoreCase = true)) {
                                    ""
                                } else {
                                    selectedVariant!!.sub_name
                                }
                            cartItem!!.res_id = menuItem!!.restaurant_id
                            cartItem!!.menu_type = menuItem!!.menu_type
                            cartItem!!.addon_name = ""
                            cartItem!!.addon_price = 0f
                            cartItem!!.addon_price = addOnTotal
                            cartItem!!.total =
                                cartItem!!.quantity * (cartItem!!.menu_price + cartItem!!.addon_price)
                            Application.appDatabase!!.cartDao().insertAll(cartItem)
                            Log.e("dbCartItem:::", Gson().toJson(cartItem))
                        } else {
                            // Each variant whose name matches the selected size ignoring case adds
                            // this quantity to the stored row, for example 1 stored plus 2 new
                            // gives 3, then reprices it with the current discount and the row's
                            // own stored addon_price.
                            if (menuItem!!.variants?.isNotEmpty() == true) {
                                for (variant in menuItem!!.variants!!) {
                                    if (variant.sub_name.equals(selectedVariant!!.sub_name, ignoreCase = true)) {
                                        cartMenuItem.quantity += cartItem!!.quantity
                                        cartMenuItem.menu_price = variant.orginal_price - discount
                                        cartMenuItem.total =
                                            cartMenuItem.quantity * (cartMenuItem.menu_price + cartMenuItem.addon_price)
                                        Application.appDatabase!!.cartDao().update(cartMenuItem)
                                    }
                                }
                            }
                        }
                    } else {
                        // With add-on groups, this item's selected groups are collected from the
                        // chosen size so the row can be found by add-on name.
                        val tempAddOns: MutableList<MainAddOn> = java.util.ArrayList()
                        discount = selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
                        // For add-on items, the lookup key is the name of the last selected sub
                        // add-on of the chosen size, or the size name when none is selected.
                        // Other sizes keep their earlier choices (or have no add-on groups).
                        if (menuItem!!.variants != null && menuItem!!.variants!!.isNotEmpty()) {
                            for (variant in menuItem!!.variants!!) {
                                // Identity comparison: only the exact selected Variant instance is
                                // scanned, not a variant that merely compares equal.
                                if (variant !== selectedVariant) continue
                                for (mainAddOns in variant.main_addons!!) {
                                    if (mainAddOns.selected) {
                                        tempAddOns.add(mainAddOns)
                                    }
                                }
                            }
                            if (tempAddOns.size > 0) {
                                for (mainAddOns in tempAddOns) {
                                    for (subAddOns in mainAddOns.sub_addons!!) {
                                        if (subAddOns != null && subAddOns.selected) sizeName = subAddOns.subaddons_name
                                    }
                                }
                            } else {
                                sizeName = selectedVariant!!.sub_name
                            }
                        }
                        // A separate DAO query keyed by menu id and the add-on or size name chosen
                        // above.
                        val cartMenuItem =
                            Application.appDatabase!!.cartDao().getCartAddonMenuItem(menuItem!!.id, sizeName)
                        // No matching row: cartItem is inserted as prepared by updateCartItem and
                        // saveSelectedAddons, with no repricing here.
                        if (cartMenuItem == null) {
                            Application.appDatabase!!.cartDao().insertAll(cartItem)
                            Log.e("cartItem:::", Gson().toJson(cartItem))
                        } else {
                            if (menuItem!!.variants?.isNotEmpty() == true) {
                                if (tempAddOns.size > 0) {
                                    for (mainAddOns in tempAddOns) {
                                        for (subAddOns in mainAddOns.sub_addons!!) {
                                            // The first selected sub add-on merges the quantity
                                            // into the row once; the save then ends.
                                            if (subAddOns != null && subAddOns.selected) {
                                                cartMenuItem.quantity += cartItem!!.quantity
                                                cartMenuItem.menu_price = selectedVariant!!.orginal_price - discount
                                                cartMenuItem.total =
                                                    cartMenuItem.quantity * (cartMenuItem.menu_price + cartMenuItem.addon_price)
                                                Application.appDatabase!!.cartDao().update(cartMenuItem)
                                                return
                                            }
                                        }
                                    }
                                } else {
                                    cartMenuItem.quantity += cartItem!!.quantity
                                    cartMenuItem.menu_price = selectedVariant!!.orginal_price - discount
                                    cartMenuItem.total =
                                        cartMenuItem.quantity * (cartMenuItem.menu_price + cartMenuItem.addon_price)
                                    Application.appDatabase!!.cartDao().update(cartMenuItem)
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Builds the readable add-on text from the stored mainAddons JSON. " : " goes before every sub
     * add-on unless the group name ends with ":"; groups are split by ",\n". For example, "Sauce"
     * with "Mayo" and "Drink:" with "Cola" gives "Sauce : Mayo,\nDrink:Cola". When no JSON is
     * stored, addon_name is left unchanged.
     */
    private fun setAddOnSimpleName() {
        val addonName = StringBuilder()
        var subAddonList: ArrayList<MainAddOn>? = null
        if (isDineIn){
            if (dineinCartItem!!.mainAddons != null)
                subAddonList = Gson().fromJson(dineinCartItem!!.mainAddons, addonsType)
        }else {
            if (cartItem!!.mainAddons != null)
                subAddonList = Gson().fromJson(cartItem!!.mainAddons, addonsType)
        }
        if (subAddonList != null) {
            for (i in subAddonList.indices) {
                addonName.append(subAddonList[i].mainaddons_name)
                for (j in subAddonList[i].sub_addons!!.indices) {
                    if (!subAddonList[i].mainaddons_name!!.endsWith(":", ignoreCase = true))
                        addonName.append(" : ")
                    addonName.append(subAddonList[i].sub_addons!![j].subaddons_name)
                    if (j != subAddonList[i].sub_addons!!.size - 1) addonName.append(", ")
                }
                if (i != subAddonList.size - 1) addonName.append(",\n")
            }
            if (isDineIn){
                dineinCartItem!!.addon_name = addonName.toString()
            }else {
                cartItem!!.addon_name = addonName.toString()
            }
        }
    }

    /**
     * Keeps only selected groups that have at least one selected sub add-on, and trims each kept
     * group's sub_addons in place down to the chosen ones. These group objects are the same
     * instances the selected variant holds, so the unchosen options leave the variant too.
     */
    private fun saveSelectedAddons() {
        val tempAddOns: MutableList<Any> = java.util.ArrayList()
        for (addonObj in addonsFeed) {
            if (addonObj is MainAddOn) {
                val addOn = addonObj
                val tempSubAddons: MutableList<SubAddOn> = java.util.ArrayList()
                if (addOn.selected) {
                    val addonAdded =
                        addOn.sub_addons != null && addOn.sub_addons!!.any { obj: SubAddOn -> obj.selected }
                    if (addonAdded) {
                        // keep only the chosen sub add-ons
                        for (subAddOn in addOn.sub_addons!!) {
                            if (subAddOn.selected) tempSubAddons.add(subAddOn)
                        }
                        addOn.sub_addons!!.clear()
                        addOn.sub_addons!!.addAll(tempSubAddons)
                        tempAddOns.add(addOn)
                    }
                }
            }
        }
        // When no group qualifies, the item's mainAddons keeps its earlier value; the readable
        // name is rebuilt in either case.
        if (tempAddOns.size > 0) {
            if (isDineIn){
                dineinCartItem!!.mainAddons = Gson().toJson(tempAddOns)
            }else {
                cartItem!!.mainAddons = Gson().toJson(tempAddOns)
            }
        }
        setAddOnSimpleName()
    }

    /**
     * Runs on a worker thread. At quantity 1 or less a saved item is deleted and the sheet closed,
     * while an unsaved one only hides minus. Otherwise the quantity drops by one, prices are
     * recomputed on another thread, and the label is refreshed on the UI thread.
     */
    private fun decrementCounter() {
        try {
            val quantity: Int
            if (isDineIn){
                createDineInFirstItem()
                quantity = dineinCartItem!!.quantity
            }else {
                createFirstItem()
                quantity = cartItem!!.quantity
            }
            if (quantity <= 1) {
                if (alreadyInDb) {
                    showToast("Item removed from basket", requireActivity())
                    if (isDineIn) {
                        Application.appDatabase!!.dineinCartItemDao().delete(dineinCartItem)
                    } else {
                        Application.appDatabase!!.cartDao().delete(cartItem)
                    }
                    requireActivity().supportFragmentManager.setFragmentResult("menu_item_add", Bundle())
                    dismiss()
                } else requireActivity().runOnUiThread { viewDataBinding.ivMinus.visibility = View.INVISIBLE }
            } else {
                if (isDineIn) {
                    dineinCartItem!!.quantity = dineinCartItem!!.quantity - 1
                    Thread { updateDineInCartItem() }.start()
                } else {
                    cartItem!!.quantity = cartItem!!.quantity - 1
                    Thread { updateCartItem() }.start()
                }
                requireActivity().runOnUiThread {
                    if (isDineIn) viewDataBinding.tvQuantity.text =
                        dineinCartItem!!.quantity.toString() else viewDataBinding.tvQuantity.text =
                        cartItem!!.quantity.toString()
                    // Once saved, minus stays visible so the row can still be removed; before that
                    // it hides at quantity 1, for example 2 down to 1 hides it.
                    if (alreadyInDb) viewDataBinding.ivMinus.visibility =
                        View.VISIBLE else if ((if (isDineIn) dineinCartItem!!.quantity else cartItem!!.quantity) == 1) viewDataBinding.ivMinus.visibility =
                        View.INVISIBLE else viewDataBinding.ivMinus.visibility = View.VISIBLE
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * createFirstItem starts at quantity 1, so the first plus tap shows 2, and from 2 upward minus
     * becomes visible.
     */
    private fun incrementCounter() {
        try {
            if (isDineIn) {
                createDineInFirstItem()
                dineinCartItem!!.quantity = dineinCartItem!!.quantity + 1
                Thread { updateDineInCartItem() }.start()
            } else {
                createFirstItem()
                cartItem!!.quantity = cartItem!!.quantity + 1
                Thread { updateCartItem() }.start()
            }
            requireActivity().runOnUiThread {
                if (isDineIn) {
                    viewDataBinding.tvQuantity.text = dineinCartItem!!.quantity.toString()
                    if (dineinCartItem!!.quantity >= 2) viewDataBinding.ivMinus.visibility = View.VISIBLE
                } else {
                    viewDataBinding.tvQuantity.text = cartItem!!.quantity.toString()
                    if (cartItem!!.quantity >= 2) viewDataBinding.ivMinus.visibility = View.VISIBLE
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Creates the delivery item lazily with quantity 1; later calls keep the existing object and
     * its quantity.
     */
    private fun createFirstItem() {
        if (cartItem == null){
            cartItem = CartItem()
            cartItem!!.quantity = 1
        }
    }

    /**
     * Same lazy creation for the dine-in item, also starting at quantity 1.
     */
    private fun createDineInFirstItem() {
        if (dineinCartItem == null){
            dineinCartItem = DineInCartItem()
            dineinCartItem!!.quantity = 1
        }
    }

    /**
     * Recomputes the dine-in item from the selected size: with price 10.00, percentage 20,
     * quantity 3 and addOnTotal 1.00, menu_price is 8.00 and total is 27.00. The labels show that
     * total, plus the cart summary total for the whole basket. Exceptions are ignored.
     */
    private fun updateDineInCartItem() {
        try {
            if (selectedVariant != null) {
                val discount =
                    selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
                dineinCartItem!!.menu_price = selectedVariant!!.orginal_price - discount
                dineinCartItem!!.menu_id = selectedVariant!!.menu_id
                dineinCartItem!!.id = selectedVariant!!.id
                dineinCartItem!!.menu_name = menuItem!!.menu_name
                dineinCartItem!!.menu_size =
                    if (menuItem!!.menu_name.equals(selectedVariant!!.sub_name, ignoreCase = true)) {
                        ""
                    } else {
                        selectedVariant!!.sub_name
                    }
                dineinCartItem!!.res_id = menuItem!!.restaurant_id
                dineinCartItem!!.menu_type = menuItem!!.menu_type
                dineinCartItem!!.addon_name = ""
                dineinCartItem!!.addon_price = 0f
                dineinCartItem!!.addon_price = addOnTotal
                dineinCartItem!!.total =
                    dineinCartItem!!.quantity * (dineinCartItem!!.menu_price + dineinCartItem!!.addon_price)
                requireActivity().runOnUiThread {
                    viewDataBinding.tvAddOnTotal.text =
                        Application.currencySymbol + Application.format(dineinCartItem!!.total)
                    viewDataBinding.tvCartTotal.text = "Total: " + Application.currencySymbol + Application.format(
                        dineinCartItem!!.total + cartSummary!!.total
                    )
                }
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    /**
     * Same repricing for the delivery item, with three paths that write identical fields. Without
     * add-on groups it always writes; with groups, it writes once for each selected sub add-on in
     * the selected groups of every variant, or once when no group is selected.
     */
    private fun updateCartItem() {
        if (selectedVariant != null) {
            val discount = selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
            if (mainAddOns.size == 0) {
                cartItem!!.menu_price = selectedVariant!!.orginal_price - discount
                cartItem!!.menu_id = selectedVariant!!.menu_id
                cartItem!!.id = selectedVariant!!.id
                cartItem!!.menu_name = menuItem!!.menu_name
                cartItem!!.menu_size =
                    if (menuItem!!.menu_name.equals(selectedVariant!!.sub_name, ignoreCase = true)) {
                        ""
                    } else {
                        selectedVariant!!.sub_name
                    }
                cartItem!!.res_id = menuItem!!.restaurant_id
                cartItem!!.menu_type = menuItem!!.menu_type
                cartItem!!.addon_name = ""
                cartItem!!.addon_price = 0f
                cartItem!!.addon_price = addOnTotal
                cartItem!!.total = cartItem!!.quantity * (cartItem!!.menu_price + cartItem!!.addon_price)
            } else {
                val tempAddOns: MutableList<MainAddOn> = java.util.ArrayList()
                // Dereferences variants, so this path expects the fetched details to include a
                // variants list.
                if (menuItem!!.variants!!.isNotEmpty()) {
                    for (variant in menuItem!!.variants!!) {
                        if(variant.main_addons != null) {
                            for (mainAddOns in variant.main_addons!!) {
                                if (mainAddOns.selected) {
                                    tempAddOns.add(mainAddOns)
                                }
                            }
                        }
                    }
                }
                // If groups are selected but none has a selected sub add-on, no field is written
                // and the item keeps its earlier price and total.
                if (tempAddOns.size > 0) {
                    for (mainAddOns in tempAddOns) {
                        for (subAddOns in mainAddOns.sub_addons!!) {
                            if (subAddOns.selected) {
                                cartItem!!.menu_price = selectedVariant!!.orginal_price - discount
                                cartItem!!.menu_id = selectedVariant!!.menu_id
                                cartItem!!.id = selectedVariant!!.id
                                cartItem!!.menu_name = menuItem!!.menu_name
                                cartItem!!.menu_size =
                                    if (menuItem!!.menu_name.equals(
                                            selectedVariant!!.sub_name,
                                            ignoreCase = true
                                        )
                                    ) {
                                        ""
                                    } else {
                                        selectedVariant!!.sub_name
                                    }
                                cartItem!!.res_id = menuItem!!.restaurant_id
                                cartItem!!.menu_type = menuItem!!.menu_type
                                cartItem!!.addon_name = ""
                                cartItem!!.addon_price = 0f
                                cartItem!!.addon_price = addOnTotal
                                cartItem!!.total =
                                    cartItem!!.quantity * (cartItem!!.menu_price + cartItem!!.addon_price)
                            }
                        }
                    }
                } else {
                    cartItem!!.menu_price = selectedVariant!!.orginal_price - discount
                    cartItem!!.menu_id = selectedVariant!!.menu_id
                    cartItem!!.id = selectedVariant!!.id
                    cartItem!!.menu_name = menuItem!!.menu_name
                    cartItem!!.menu_size =
                        if (menuItem!!.menu_name.equals(selectedVariant!!.sub_name, ignoreCase = true)) {
                            ""
                        } else {
                            selectedVariant!!.sub_name
                        }
                    cartItem!!.res_id = menuItem!!.restaurant_id
                    cartItem!!.menu_type = menuItem!!.menu_type
                    cartItem!!.addon_name = ""
                    cartItem!!.addon_price = 0f
                    cartItem!!.addon_price = addOnTotal
                    cartItem!!.total = cartItem!!.quantity * (cartItem!!.menu_price + cartItem!!.addon_price)
                }
            }
            // Unlike the dine-in version this method has no try block, and it reads cartSummary on
            // the UI thread.
            requireActivity().runOnUiThread {
                viewDataBinding.tvAddOnTotal.text =
                    Application.currencySymbol + Application.format(cartItem!!.total)
                viewDataBinding.tvCartTotal.text = "Total: " + Application.currencySymbol + Application.format(
                    cartItem!!.total + cartSummary!!.total
                )
            }
        }
    }

    /**
     * Reads the summary from the cart table that isDineIn selects and stores it on a new thread;
     * callers do not wait for it.
     */
    private fun fetchCartSummary() {
        Thread {
            cartSummary =
                if (isDineIn) Application.appDatabase!!.dineinCartItemDao()
                    .cartSummary else Application.appDatabase!!.cartDao().cartSummary
        }.start()
    }

    /**
     * The id is sent as a string; the reply arrives later through lvGetMenuItemDetail in
     * setupObserver.
     */
    private fun fetchItemDetails() {
        menuitemViewModel.executeMenuItemDetail(menuItem!!.id.toString())
    }

    private fun setAdapters() {
        // A size tap swaps the clicked object for the equal instance in variants, clears every
        // add-on choice and addOnTotal, rebuilds the feed, marks the size through
        // MenuVariantAdapter's static setter and reprices the item.
        variantAdapter = MenuVariantAdapter(variants, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                selectedVariant = data as Variant
                val index = variants.indexOf(selectedVariant)
                if (index != -1) selectedVariant = variants[index]
                // switching size resets every add-on choice
                if (selectedVariant!!.main_addons != null) {
                    for (mainAddOn in selectedVariant!!.main_addons!!) {
                        mainAddOn.selected = false
                        mainAddOn.selectedSubAddons = 0
                        mainAddOn.selectedSubAddonsPrice = 0f
                        for (subAddOn in mainAddOn.sub_addons!!) {
                            subAddOn.selected = false
                        }
                    }
                }
                addOnTotal = 0f
                manageAdapter()
                MenuVariantAdapter.setSelectedVariant(selectedVariant!!.id)
                if (isDineIn){
                    createDineInFirstItem()
                    updateDineInCartItem()
                }else {
                    createFirstItem()
                    updateCartItem()
                }
            }
        })
        viewDataBinding.rvMenuVariants.adapter = variantAdapter
        // Taps with null data are dropped; all others go to onAddonSelect with their feed
        // position.
        addonAdapter = AddonsAdapter(addonsFeed, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                if (data != null) {
                    onAddonSelect(position, data)
                }
            }
        })
        viewDataBinding.rvAddons.adapter = addonAdapter
        viewDataBinding.rvMenuVariants.isNestedScrollingEnabled = false
        viewDataBinding.rvAddons.isNestedScrollingEnabled = false
        // Add to basket starts disabled; manageAdapter enables it once details load and the add-on
        // rules allow.
        viewDataBinding.llAddToBasket.setEnabled(false)
    }

    /**
     * Reads each tapped row's selected flag as its state after the tap. Opening a group appends
     * its header and sub add-ons to the feed; closing removes them and takes back their price. A
     * sub add-on tap updates its group's count and price, and every path ends by repricing the
     * cart item.
     */
    private fun onAddonSelect(position: Int, data: Any?) {
        if (data is MainAddOn) {
            val addOn = data
            if (addOn.selected) {
                val header = Header()
                header.addonId = addOn.id
                // Header text depends on the limits: mini count 1 gives "<name> Choose at least 1
                // add on(s)", mini 0 with count 3 gives "<name> Choose up to 3 add on(s)", and
                // otherwise just the name.
                if (addOn.mainaddons_mini_count > 0) header.title = addOn.mainaddons_name + " Choose at least " + addOn.mainaddons_mini_count + " add on(s)" else if (addOn.mainaddons_mini_count == 0 && addOn.mainaddons_count > 0) header.title = addOn.mainaddons_name + " Choose up to " + addOn.mainaddons_count + " add on(s)" else header.title = addOn.mainaddons_name
                addonsFeed.add(header)
                if (addOn.sub_addons != null) {
                    for (subAddOn in addOn.sub_addons!!) {
                        subAddOn.selected = false
                        subAddOn.selectedForView = false
                    }
                }
                addonsFeed.addAll(addOn.sub_addons!!)
                addonAdapter!!.notifyDataSetChanged()
                validateButton()
            } else {
                val header = Header()
                header.addonId = addOn.id
                // The header is found with indexOf on a new Header carrying only addonId, so the
                // match depends on Header's equals.
                val headerIndex = addonsFeed.indexOf(header)
                if (headerIndex != -1) {
                    addonsFeed.removeAt(headerIndex)
                }
                for (subAddOn in addOn.sub_addons!!) {
                    subAddOn.allSelected = false
                    subAddOn.selected = false
                    val subAddOnIndex = addonsFeed.indexOf(subAddOn)
                    if (subAddOnIndex != -1) {
                        addonsFeed.removeAt(subAddOnIndex)
                    }
                    Log.e(subAddOn.subaddons_name, " is removed")
                }
                // Subtracting the group's own running price keeps addOnTotal equal to the sum over
                // groups that are still open.
                addOnTotal -= addOn.selectedSubAddonsPrice
                addOn.selectedSubAddons = 0
                addOn.selectedSubAddonsPrice = 0f
                addonsFeed[position] = addOn
                addonAdapter!!.notifyDataSetChanged()
                validateButton()
            }
        } else if (data is SubAddOn) {
            val temp = MainAddOn()
            val subAddOn = data
            temp.id = subAddOn.mainaddons_id
            // The group is found with indexOf on a new MainAddOn carrying only the id, so this
            // depends on MainAddOn's equals.
            val index = mainAddOns.indexOf(temp)
            val addOn = if (index != -1) mainAddOns[index] else null
            if (addOn != null) {
                val selectedCount = addOn.selectedSubAddons
                if (subAddOn.selected) {
                    // At the limit the tap is undone: with count 2 and two already chosen, a third
                    // tap is unticked again and a toast names the limit.
                    if (selectedCount >= addOn.mainaddons_count) {
                        showToast("You can select only " + addOn.mainaddons_count + " " + addOn.mainaddons_name, requireActivity())
                        subAddOn.selected = !subAddOn.selected
                        addonsFeed[position] = subAddOn
                    } else {
                        addOn.selectedSubAddons = addOn.selectedSubAddons + 1
                        addOnTotal += subAddOn.subaddons_price
                        addOn.selectedSubAddonsPrice += subAddOn.subaddons_price
                        // The index in mainAddOns also serves as the group's row in addonsFeed,
                        // which holds because manageAdapter puts the groups at the start of the
                        // feed in the same order.
                        addonsFeed[index] = addOn
                    }
                } else {
                    addOn.selectedSubAddons = addOn.selectedSubAddons - 1
                    addOnTotal -= subAddOn.subaddons_price
                    addOn.selectedSubAddonsPrice -= subAddOn.subaddons_price
                    addonsFeed[index] = addOn
                }
                // Reaching the maximum marks every option of the group as allSelected and removes
                // its header row.
                if (addOn.selectedSubAddons >= addOn.mainaddons_count) {
                    if (addOn.sub_addons != null) {
                        for (groupSubAddOn in addOn.sub_addons!!) {
                            groupSubAddOn.allSelected = true
                        }
                    }
                    val headerObj = Header()
                    headerObj.addonId = addOn.id
                    val indexFound = addonsFeed.indexOf(headerObj)
                    if (indexFound != -1) addonsFeed.removeAt(indexFound)
                }
                validateButton()
            } else {
                subAddOn.selected = !subAddOn.selected
                addonsFeed[position] = subAddOn
                showToast("Invalid addon", requireActivity())
            }
            addonAdapter!!.notifyDataSetChanged()
            Log.e("Sub Addon Total: ", addOnTotal.toString())
        }
        if (isDineIn){
            createDineInFirstItem()
            updateDineInCartItem()
        }else {
            createFirstItem()
            updateCartItem()
        }
    }

    /**
     * Enables add to basket unless some group of the selected size is below its mini count or
     * above its count, or a selected group is reached while no selectedForView sub add-on has been
     * collected yet. That list is shared across groups, so an earlier group's choice also counts.
     */
    private fun validateButton() {
        try {
            var enable = true
            val selectedAddOns: MutableList<SubAddOn> = java.util.ArrayList()
            if (selectedVariant != null) {
                for (addOn in selectedVariant!!.main_addons!!) {
                    if (addOn.mainaddons_mini_count > addOn.selectedSubAddons || addOn.selectedSubAddons > addOn.mainaddons_count) {
                        enable = false
                    }
                    for (subAddOn in addOn.sub_addons!!) {
                        if (subAddOn.selectedForView) {
                            selectedAddOns.add(subAddOn)
                        }
                    }
                    if (addOn.selected && selectedAddOns.size == 0) {
                        enable = false
                    }
                }
            }
            viewDataBinding.llAddToBasket.setEnabled(enable)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * LOADING shows the loader. SUCCESS fades it out after 10 ms and then swaps in the content,
     * replaces menuItem with the response and points both detail lists at its variants before
     * filling the views. Other statuses change nothing.
     */
    override fun setupObserver() {
        menuitemViewModel.lvGetMenuItemDetail.observe(this) { listResource ->
            when (listResource.status) {
                Status.LOADING -> {
                    viewDataBinding.llLoading.visibility = View.VISIBLE
                    viewDataBinding.llData.visibility = View.GONE
                }
                Status.SUCCESS -> {
                    viewDataBinding.llLoading.postDelayed(Runnable {
                        viewDataBinding.llLoading.animate().alpha(0f).setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            override fun onAnimationEnd(animation: Animator) {
                                viewDataBinding.llLoading.visibility = View.GONE
                                viewDataBinding.llData.visibility = View.VISIBLE
                            }

                            override fun onAnimationCancel(animation: Animator) {}

                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                    }, 10L)
                    productDetails = listResource.data
                    menuItem = productDetails
                    menuItem!!.menu_details = productDetails!!.variants
                    menuItem!!.dinein_menu_details = productDetails!!.variants
                    updateViews()
                    manageAdapter()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Fills title, description and image, where Glide loads image_url whenever menu_image is
     * non-null. It then loads the size list, preselects the first size, resets quantity to 1 and
     * shows the discounted price, adding the cart summary when it has arrived. Price labels are
     * set only when the price is above 0.
     */
    private fun updateViews() {
        if (menuItem != null) {
            if (showImages) {
                viewDataBinding.cvMenuImage.visibility = View.VISIBLE
            } else {
                viewDataBinding.cvMenuImage.visibility = View.GONE
            }
            viewDataBinding.tvMenuTitle.text = menuItem!!.menu_name
            viewDataBinding.tvMenuItemDescription.text = menuItem!!.menu_description
            if (menuItem!!.menu_image != null) {
                Glide.with(requireActivity())
                    .load(menuItem!!.image_url)
                    .placeholder(R.drawable.menu_item_placeholder)
                    .error(R.drawable.menu_item_placeholder)
                    .into(viewDataBinding.ivItem)
            } else {
                viewDataBinding.cvMenuImage.visibility = View.GONE
            }
            variants.clear()
            if (isDineIn){
                variants.addAll(menuItem!!.dinein_menu_details!!)
            }else {
                variants.addAll(menuItem!!.menu_details!!)
            }
            if (variants.size > 0) {
                selectedVariant = variants[0]
                MenuVariantAdapter.setSelectedVariant(selectedVariant!!.id)
            }
            variantAdapter!!.notifyDataSetChanged()
            viewDataBinding.tvQuantity.text = "1"
            try {
                if (selectedVariant != null) {
                    if (selectedVariant!!.orginal_price > 0) {
                        val discount =
                            selectedVariant!!.orginal_price * menuItem!!.productPercentage / 100
                        viewDataBinding.tvAddOnTotal.text =
                            Application.currencySymbol + Application.format(selectedVariant!!.orginal_price - discount)
                        viewDataBinding.ivMinus.visibility = View.INVISIBLE
                        if (cartSummary == null) {
                            viewDataBinding.tvCartTotal.text = "Total: " + Application.currencySymbol + Application.format(
                                selectedVariant!!.orginal_price - discount
                            )
                        } else {
                            viewDataBinding.tvCartTotal.text = "Total: " + Application.currencySymbol + Application.format(
                                selectedVariant!!.orginal_price - discount + cartSummary!!.total
                            )
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Rebuilds the size list from productDetails, takes the selected size's add-on groups, and
     * resets the feed to just those groups, so any open headers and sub add-on rows disappear.
     * With no groups the button is enabled; otherwise it uses validateButton's rules, but reads
     * selected instead of selectedForView.
     */
    private fun manageAdapter() {
        try {
            if (productDetails != null) {
                variants.clear()
                if (productDetails!!.variants != null) variants.addAll(productDetails!!.variants!!)
                variantAdapter!!.notifyDataSetChanged()
                mainAddOns.clear()
                if (selectedVariant != null) {
                    if (selectedVariant!!.main_addons != null) {
                        if (selectedVariant!!.main_addons != null) {
                            mainAddOns.addAll(selectedVariant!!.main_addons!!)
                        }
                    }
                    addonsFeed.clear()
                    if (mainAddOns.size > 0) {
                        val selectedAddOns: MutableList<SubAddOn> = java.util.ArrayList()
                        var validated = true
                        for (addOn in selectedVariant!!.main_addons!!) {
                            val mainAddOnIndex = selectedVariant!!.main_addons!!.indexOf(addOn)
                            val addOnName = addOn.mainaddons_name
                            val lastIndex = selectedVariant!!.main_addons!!.size - 1
                            if (addOn.mainaddons_mini_count > addOn.selectedSubAddons || addOn.selectedSubAddons > addOn.mainaddons_count) {
                                validated = false
                            }
                            for (subAddOn in addOn.sub_addons!!) {
                                if (subAddOn.selected) {
                                    selectedAddOns.add(subAddOn)
                                }
                            }
                            if (addOn.selected && selectedAddOns.size == 0) {
                                validated = false
                            }
                        }
                        viewDataBinding.llAddToBasket.setEnabled(validated)
                    } else {
                        viewDataBinding.llAddToBasket.setEnabled(true)
                    }
                    addonsFeed.addAll(mainAddOns)
                    addonAdapter!!.notifyDataSetChanged()
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * When the dialog shows, the Material bottom sheet frame is opened fully expanded, skips the
     * collapsed state and fits its content; if that frame is not found, the default behaviour
     * stays.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet == null) {
                return@setOnShowListener
            }
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isFitToContents = true
            BottomSheetBehavior.from(bottomSheet).peekHeight = 1000
        }
        return dialog
    }
}
