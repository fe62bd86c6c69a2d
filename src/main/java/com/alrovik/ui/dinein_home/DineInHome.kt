/*
 * Shows a restaurant's dine-in menu for a table and keeps a local dine-in cart in step with an
 * order that is already on the server. Loading is a chain of steps: restaurant details are fetched
 * first, then top-level categories, then the menu for the chosen category and the full menu for
 * search. The view model's LiveData observers set the shared lists (feed, filtered, categories,
 * dineinMenus, dineinAllMenus), and setUpAdapters rebuilds what the adapters show. A menu tap
 * opens the addon and ingredient screen, and its fragment result writes a cart row on a worker
 * thread. Once createdOrder is known, a Handler polls the server order every TIME_TO_WAIT ms and
 * rebuilds the cart from it.
 */
package com.alrovik.ui.dinein_home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView.SmoothScroller
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.adapter.DineinChildrenAdapter
import com.alrovik.data.adapter.RestaurantMenuAdapter
import com.alrovik.data.adapter.RestaurantMenuCategoryAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CartSummary
import com.alrovik.data.model.Category
import com.alrovik.data.model.Children
import com.alrovik.data.model.CreateOrderParamsItem
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.CustomerParams
import com.alrovik.data.model.DineInCartItem
import com.alrovik.data.model.DineInMenu
import com.alrovik.data.model.DineinCategories
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.Menu
import com.alrovik.data.model.OrderItem
import com.alrovik.data.model.OrderItemAddon
import com.alrovik.data.model.OrderItemIngredient
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentDineinHomeBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators
import com.alrovik.utils.calculatedProductPrice
import com.alrovik.utils.findSetting
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fragment that is also the view model's DineInNavigator, so the view model's click callbacks
 * (back, profile, close search) land in the overrides below. Most work touches viewDataBinding
 * with non-null assertions, so it assumes the view exists. Database work runs on raw threads and
 * returns through runOnUiThread.
 */
@AndroidEntryPoint(BaseFragment::class)
class DineInHome : Hilt_DineInHome<FragmentDineinHomeBinding, DineInViewModel>(),
    DineInNavigator {
    /**
     * Registers this fragment as the navigator each time the base class asks for the view model,
     * then hands back the same instance that viewModels() created.
     */
    override fun getViewModel(): DineInViewModel {
        dineInViewModel.setNavigator(this)
        return dineInViewModel
    }

    /**
     * Set in setupUI. Handler() binds to the calling thread's looper, which is the main thread
     * here, so the polling runnable runs on the UI thread.
     */
    lateinit var handler: Handler
    private var qr_code: String? = null
    private var table_Id: String? = null
    private var restaurant: BusinessRestaurant? = null
    private var showMenuImage = false
    private val dineinCategories = ArrayList<DineinCategories>()
    private val menucategoryArrayList = ArrayList<Category>()
    private val categories = ArrayList<Category>()
    /**
     * Full list for the menu RecyclerView, holding Category headers followed by DineInMenu items.
     * It is rebuilt by setUpAdapters and copied into filtered whenever the search box is empty.
     */
    private val feed = ArrayList<Any>()
    private val suggested = ArrayList<Menu>()
    /**
     * Menus of the currently selected category only, after the dine-in, banquet and disabled
     * filters.
     */
    private val dineinMenus = ArrayList<DineInMenu>()
    /**
     * Every dine-in menu of the business, filtered the same way. searchMenu searches only this
     * list and suggested.
     */
    private val dineinAllMenus = ArrayList<DineInMenu>()
    /**
     * The list instance passed to RestaurantMenuAdapter, so changing its contents and notifying
     * the adapter is the only way the menu list updates.
     */
    private val filtered = ArrayList<Any>()
    private var loggedInUser: UserDetails? = null
    private val childrens = ArrayList<Children>()
    var childrenSmoothScroller: SmoothScroller? = null
    var categorySmoothScroller: SmoothScroller? = null
    var menuSmoothScroller: SmoothScroller? = null
    var menuLayoutManager: LinearLayoutManager? = null
    var categoryLayoutManager: LinearLayoutManager? = null
    var childrenLayoutManager: LinearLayoutManager? = null
    var orderItemAddons: ArrayList<OrderItemAddon> = ArrayList()
    var orderItemIngredients: ArrayList<OrderItemIngredient> = ArrayList()
    var business_id: String? = null
    /**
     * Assigned by startTimer and cancelled when a cart item is saved and in onDestroy.
     */
    var countDownTimer: CountDownTimer? = null
    private var menuAdapter: RestaurantMenuAdapter? = null
    private var categoryAdapter: RestaurantMenuCategoryAdapter? = null
    private var childrenAdapter: DineinChildrenAdapter? = null
    private val args: DineInHomeArgs by navArgs()
    private var table_number: String? = null
    private val dineInViewModel: DineInViewModel by viewModels()
    var createdOrder: CreatedOrder? = null
    private var productImageSettings: DineinSiteSettings? = null
    /**
     * Latest result of the dine-in cart summary query. generateOrderCreateParams needs it non-null
     * for sub_total, so updateCheckoutLayout must have finished at least once before an order
     * update.
     */
    private var cartSummary: CartSummary? = null
    /**
     * Source of the order_items sent by generateOrderCreateParams. When it is empty, the request
     * body stays empty.
     */
    val dineinCartItems = ArrayList<DineInCartItem>()

    /**
     * Order matters here. The detail request and the result listeners are started before the
     * adapters exist, and the adapters are created before any observer callback can call
     * notifyDataSetChanged on them.
     */
    override fun setupUI() {
        loggedInUser = myPreferences.loggedInUserDetails
        handler = Handler()
        fetchRestaurantDetails()
        getDialogResult()

        setListeners()

        // Banquet items are shown only when the banquet_day setting's value contains today's
        // lower-case day name. For example, a value of "friday,saturday" with current_day "Friday"
        // sets showBanquetPorducts to true. Any other value, or a missing setting, clears both
        // banquet globals. The menu observers read that flag when filtering.
        var banquetDay = "banquet_day".findSetting()
        var banquetOrderType = "banquet_type".findSetting()
        if (banquetDay != null && !Validators.isNullOrEmpty(banquetDay.value)) {
            if (banquetDay.value!!.contains(Application.current_day!!.toLowerCase())) {
                Application.banquetDays = Application.current_day
                if (banquetOrderType != null && !Validators.isNullOrEmpty(banquetOrderType.value)) {
                    Application.banquetOrderTypes = banquetOrderType.value
                }
                Application.showBanquetPorducts = true
            } else {
                Application.banquetDays = null
                Application.showBanquetPorducts = false
            }
        } else {
            Application.banquetDays = null
            Application.showBanquetPorducts = false
        }

        // KeyPath "**" matches every layer of the Lottie loading animation, so the whole animation
        // is tinted with the restaurant's primary colour.
        viewDataBinding!!.lodingView.addValueCallback(
            KeyPath("**"), LottieProperty.COLOR_FILTER
        ) { PorterDuffColorFilter(ContextCompat.getColor(requireActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP) }
        viewDataBinding!!.rvMenuSubCategory.visibility = View.VISIBLE
        viewDataBinding!!.llCheckout.isEnabled = true

        if (loggedInUser != null) {
            viewDataBinding!!.tvUserName.text = String.format("Hi, %s", loggedInUser!!.first_name)
        } else {
            viewDataBinding!!.tvUserName.text = "Hi, User"
        }

        // The adapter reads filtered and showMenuImage as they are at this point. setUpAdapters
        // later pushes the real image setting into the adapter.
        menuAdapter = RestaurantMenuAdapter(requireActivity(), filtered, showMenuImage,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    // Compared case-insensitively. When online ordering is "no", the closed screen
                    // opens with shouldGoBack false, so the user stays on the menu; otherwise the
                    // tap goes on to the basket check.
                    if (restaurant!!.online_order.equals("no", true)) {
                        showRestaurantIsClosed(
                            "Unfortunately, " + restaurant!!.restaurant_name+ " is currently not accepting online orders", false
                        )
                    } else {
                        checkForItemsInCart(position, data)
                    }
                }
            })
        menuLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        viewDataBinding!!.rvMenu.layoutManager = menuLayoutManager
        viewDataBinding!!.rvMenu.adapter = menuAdapter

        // The first argument selects the dine-in mode of the category adapter. A tap on a category
        // loads its sub-categories or its menu through scrollToCategory.
        categoryAdapter = RestaurantMenuCategoryAdapter(true, categories,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    scrollToCategory(position, data)
                }
            })
        categoryLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        viewDataBinding!!.rvMenuCategory.layoutManager = categoryLayoutManager
        viewDataBinding!!.rvMenuCategory.adapter = categoryAdapter

        // A tap on a sub-category chip requests that child's menus, and the menu observer then
        // replaces dineinMenus.
        childrenAdapter = DineinChildrenAdapter(childrens,object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                val category = data as Children
                fetchDineinMenuByCategory(category.id.toString())
            }
        })
        childrenLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        viewDataBinding!!.rvMenuSubCategory.layoutManager = childrenLayoutManager
        viewDataBinding!!.rvMenuSubCategory.adapter = childrenAdapter

        // The three scrollers all snap the target item to the start of the list and leave the
        // distance calculation unchanged.
        categorySmoothScroller = object : LinearSmoothScroller(getActivity()) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }

            override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                return super.calculateDyToMakeVisible(
                    view, snapPreference
                )
            }
        }

        childrenSmoothScroller = object : LinearSmoothScroller(getActivity()) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }

            override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                return super.calculateDyToMakeVisible(
                    view, snapPreference
                )
            }
        }

        menuSmoothScroller = object : LinearSmoothScroller(getActivity()) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }

            override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): Int {
                return super.calculateDyToMakeVisible(
                    view, snapPreference
                )
            }
        }
    }

    /**
     * The cart table is read off the main thread, and the dialog or the next screen is opened back
     * on the UI thread. A restaurantId above zero means the regular basket already holds items, so
     * the user must clear it before adding dine-in items.
     */
    private fun checkForItemsInCart(position: Int, data: Any?) {
        try {
            Thread(Runnable {
                // This is the regular cart DAO, not dineinCartItemDao, so the check concerns the
                // other basket.
                val cartRestaurantId = Application.appDatabase!!.cartDao()!!.restaurantId
                if (cartRestaurantId > 0) {
                    if (getActivity() != null) requireActivity().runOnUiThread {
                        showOtherRestaurantCartWarning(position, data)
                    }
                } else {
                    requireActivity().runOnUiThread {
                        menuItemClick(position, data)
                    }
                }
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a custom, non-cancellable dialog from dialog_remove_card on a transparent window, so
     * only the layout's own background shows. Cancel just closes it. Confirm wipes the other
     * basket and then continues with the tapped item.
     */
    private fun showOtherRestaurantCartWarning(position: Int, data: Any?) {
        try {
            val alertDialog = AlertDialog.Builder(requireActivity()).create()
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_remove_card, null)
            val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
            val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
            val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)

            tvMessage.text = "Your basket already contains some items. Do you wish to clear the basket?"

            // The stored order restaurant and the cart table are cleared on a worker thread, and
            // the online delete and the continuation then run on the UI thread. The badge reset
            // and the dismiss below run at once, without waiting for the thread.
            tvConfirm.setOnClickListener {
                try {
                    Thread(Runnable {
                        myPreferences.deleteOrderRestaurant()
                        Application.appDatabase!!.cartDao()!!.nukeTable()
                        requireActivity().runOnUiThread {
                            dineInViewModel.executeDeleteCartOnline()
                            clearCartBasket(position, data)
                        }
                    }).start()

                    // The activity's shared cart badge is reset to zero and hidden, to match the
                    // emptied basket.
                    MainActivity.tvCartItemsCountBadge!!.text = "0"
                    MainActivity.tvCartItemsCountBadge!!.visibility = View.GONE
                    alertDialog.dismiss()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            tvCancel.setOnClickListener { alertDialog.dismiss() }
            alertDialog.setView(dialogView)
            alertDialog.setCancelable(false)
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun clearCartBasket(position: Int, data: Any?) {
        menuItemClick(position, data)
    }

    /**
     * Search filters as the user types. Checkout goes to login for a guest, or to the dine-in cart
     * for a signed-in user.
     */
    private fun setListeners() {
        viewDataBinding!!.etSearch.setOnKeyListener(View.OnKeyListener { _, _, _ ->
            false
        })
        viewDataBinding!!.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // The search runs first, so that an empty query then restores the full feed
                // (category headers included).
                searchMenu()
                if (editable.toString().trim { it <= ' ' }.isEmpty()) {
                    filtered.clear()
                    filtered.addAll(feed)
                    viewDataBinding!!.ivCloseMenu.visibility = View.GONE
                    viewDataBinding!!.ivSearchMenu.visibility = View.VISIBLE
                    menuAdapter!!.notifyDataSetChanged()
                } else {
                    viewDataBinding!!.ivCloseMenu.visibility = View.VISIBLE
                    viewDataBinding!!.ivSearchMenu.visibility = View.GONE
                }
            }
        })
        // The isEnabled check together with the one-second re-enable lets a fast second tap fall
        // through without navigating twice.
        viewDataBinding!!.llCheckout.setOnClickListener {
            if (viewDataBinding!!.llCheckout.isEnabled) {
                if (loggedInUser == null) {
                    MainActivity.navController.navigate(R.id.login)
                } else {
                    openCheckoutScreen()
                }
                // The safe-call chain in the coroutine lets the re-enable be skipped quietly if
                // the binding is gone by the time the delay ends.
                viewDataBinding!!.llCheckout.isEnabled = false
                // Re-enable the checkout button after a short pause to avoid double taps
                lifecycleScope.launch {
                    delay(1000)
                    viewDataBinding?.llCheckout?.isEnabled = true
                }
            }
        }
    }

    /**
     * Setting null text fires afterTextChanged with an empty query, which restores the full feed.
     * The icon swap is repeated here as well.
     */
    override fun ivCloseSearchMenu() {
        viewDataBinding!!.etSearch.setText(null)
        viewDataBinding!!.ivCloseMenu.visibility = View.GONE
        viewDataBinding!!.ivSearchMenu.visibility = View.VISIBLE
    }

    /**
     * Passes the table arguments, the business id, and the current order and restaurant as JSON to
     * the dine-in cart screen. createdOrder may be null, and Gson writes that as "null".
     */
    private fun openCheckoutScreen() {
        try {
            findNavController().navigate(
                DineInHomeDirections.actionDineinToDineinCart(args.qrCode, args.tableNumber, args.tableId, args.guests,
                    restaurant!!.business!!.id!!, Gson().toJson(createdOrder), Gson().toJson(restaurant)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds filtered from suggested (under a "Recommended" header) and dineinAllMenus. The
     * match is a case-insensitive substring test on the trimmed query. For example, "  Chi"
     * becomes "chi", which matches "Chicken Wings" and "Chilli Bowl". Matches from dineinAllMenus
     * are added without a category header.
     */
    private fun searchMenu() {
        try {
            filtered.clear()
            val filteredMenu = ArrayList<Menu>()
            val filteredDineinMenu = ArrayList<DineInMenu>()
            for (a in 0 until suggested.size) {
                val name = suggested[a].menu_name!!.toLowerCase()
                // The query is read and normalised again on every pass of the loop. An empty query
                // matches every name, because every string contains "".
                val search = viewDataBinding!!.etSearch.text.toString().trim().lowercase()
                if (name.contains(search)) {
                    filteredMenu.add(suggested[a])
                }
            }
            // The Category constructed here uses id 0, the same id setUpAdapters gives the
            // recommended group.
            if (filteredMenu.size > 0) {
                filtered.add(Category("Recommended", 0))
                filtered.addAll(filteredMenu)
            }

            // The no-data view and the list visibility are switched only when the full menu has
            // loaded. Before that, a search leaves them as they were.
            if (dineinAllMenus.isNotEmpty()) {
                val dineinMenusList = ArrayList<DineInMenu>()
                for (a in 0 until dineinAllMenus.size) {
                    val name = dineinAllMenus[a].name!!.toLowerCase()
                    val search = viewDataBinding!!.etSearch.text.toString().trim().lowercase()
                    if (name.contains(search)) {
                        dineinMenusList.add(dineinAllMenus[a])
                    }
                }
                if (dineinMenusList.size > 0) {
                    filtered.addAll(dineinMenusList)
                    filteredDineinMenu.clear()
                    filteredDineinMenu.addAll(dineinMenusList)
                    viewDataBinding!!.llNoData.visibility = View.GONE
                    viewDataBinding!!.rvMenu.visibility = View.VISIBLE
                }
                // No matches hides the list and shows the no-data view. A later query with matches
                // shows the list again.
                if (filteredDineinMenu.size == 0) {
                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                    viewDataBinding!!.rvMenu.visibility = View.GONE
                }
            }

            if (getActivity() != null) requireActivity().runOnUiThread {
                menuAdapter!!.notifyDataSetChanged()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only DineInMenu rows react to a tap. Category headers and any other feed entries are
     * ignored.
     */
    private fun menuItemClick(position: Int, data: Any?) {
        if (data is DineInMenu) {
            getOrderItemFromProduct(data, position)
        }
    }

    /**
     * Builds a one-unit draft OrderItem from the product, then opens the addon screen with it.
     * Both the order id and the item id are set to the product id, and addItemToDineInCart later
     * looks rows up by that value.
     */
    private fun getOrderItemFromProduct(product: DineInMenu, position: Int) {
        try {
            val cartMenu = OrderItem().apply {
                id = product.id.toString()
                order_id = product.id.toString()
                product_name = product.name
                product_id = product.id.toString()
                product_short_name = product.short_name
                quantity = 1
                banquet = product.is_banquet
                price = product.price
                // With quantity 1, sub_total equals the price, and total adds whatever addon and
                // ingredient prices the new OrderItem starts with.
                sub_total = quantity * price
                total = sub_total + addons_price + ingredients_price
                // This requires a stored dine-in user; without one the assertion throws and the
                // catch swallows it, so nothing opens.
                updater_id = myPreferences.dineinUser!!.id.toString()
            }
            openProductEdit(product, cartMenu, position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The product and the draft item travel as JSON strings, and position comes back in the
     * fragment result so that the same menu row can be refreshed.
     */
    private fun openProductEdit(product: DineInMenu, orderItem: OrderItem, position: Int) {
        try {
            findNavController().navigate(
                DineInHomeDirections.actionDineinToAddonIngredients(Gson().toJson(product), Gson().toJson(orderItem),
                    position, restaurant!!.business!!.id.toString(),showMenuImage))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Results are registered on the activity's fragment manager with this view's lifecycle, so the
     * destinations this screen opens reach it, and the listeners are dropped with the view. That
     * needs viewLifecycleOwner, so this runs from setupUI and not earlier.
     */
    private fun getDialogResult() {

        // The closed-restaurant screen answers with shouldGoBack. When it is true, this screen is
        // popped as well.
        requireActivity().supportFragmentManager.setFragmentResultListener("res_close",
            viewLifecycleOwner) { _, bundle ->
            val shouldGoBack = bundle.getBoolean("shouldGoBack")
            if (shouldGoBack) {
                requireActivity().onBackPressed()
            }
        }

        // The addon screen's result is processed only when it carries savedOrderItem. The original
        // draft is rebuilt from its JSON under orderItem, and the list is cast without a check to
        // an OrderItem list.
        requireActivity().supportFragmentManager.setFragmentResultListener("menu_addon_ingredients",
            viewLifecycleOwner) { _, bundle ->
            if (bundle.getSerializable("savedOrderItem") != null) {
                val orderItem = Gson().fromJson(bundle.getString("orderItem"), OrderItem::class.java)
                val position = bundle.getInt("position")
                // The cast is not checked at runtime for the element type. Only the first element
                // is read later, in setUpAddonIngredientInText.
                val savedOrderItem = bundle.getSerializable("savedOrderItem") as ArrayList<OrderItem>
                setUpAddonIngredientInText(savedOrderItem, orderItem, position)
            }
        }

        // Another screen reports a newly created order. The order is stored, and any pending poll
        // is replaced by one due in 60000 ms (60 s), which starts the polling loop.
        requireActivity().supportFragmentManager.setFragmentResultListener("createdOrder",
            viewLifecycleOwner) { requestKey, bundle ->
            val orderCreated = bundle.getBoolean("order_created")
            if (orderCreated) {
                val order = Gson().fromJson(bundle.getString("created_order"), CreatedOrder::class.java)
                createdOrder = order
                if (createdOrder != null) {
                    if (runnable != null) {
                        handler.removeCallbacks(runnable)
                        TIME_TO_WAIT = 60000
                        handler.postDelayed(runnable, TIME_TO_WAIT.toLong())
                    }
                }
            }

        }
    }

    /**
     * Reads only the first saved item. Its addons and ingredients are copied into the shared
     * lists, a display string is built, and the line total of each is summed. For one addon
     * "Cheese" and one ingredient "Onion" marked with, quantity 2, the string is "((Cheese: S
     * p)),((Extra 2 Onion: S t))", where S is the currency symbol and p and t are the formatted
     * prices. An empty list throws, and the catch swallows it.
     */
    private fun setUpAddonIngredientInText(orderItems: ArrayList<OrderItem>, orderItem: OrderItem, position: Int) {
        try {
            var totalPrice = 0f
            val addonIngredientString = StringBuilder()
            orderItemAddons.clear()
            orderItemIngredients.clear()
            // Addons are also appended to the draft orderItem. Ingredients are kept only in
            // orderItemIngredients and are passed on separately.
            if (orderItems.get(0).order_item_addons.size > 0) {
                orderItemAddons.addAll(orderItems.get(0).order_item_addons)
                orderItem.order_item_addons.addAll(orderItems.get(0).order_item_addons)
            }
            if (orderItems.get(0).order_item_ingredients.size > 0) {
                orderItemIngredients.addAll(orderItems.get(0).order_item_ingredients)
            }
            // Each entry sits in its own parentheses inside an outer pair. The builder already
            // holds "(" when the check runs, so the inner "(" and ")" are always added. Two addons
            // A and B give "((A: S p)(B: S q))".
            if (orderItemAddons.size > 0) {
                addonIngredientString.append("(")
                for (cm in orderItemAddons) {
                    if (addonIngredientString.isNotEmpty()) addonIngredientString.append("(")
                    addonIngredientString.append(cm.addon_name).append(": ").append(Application.currencySymbol).append(
                            Application.format(cm.price))
                    if (addonIngredientString.isNotEmpty()) addonIngredientString.append(")")
                    totalPrice += cm.total
                }
                addonIngredientString.append(")")
            }
            if (orderItemIngredients.size > 0) {
                // The comma separates the addon group from the ingredient group only when both
                // groups are present.
                if (orderItemAddons.size > 0) addonIngredientString.append(",")
                addonIngredientString.append("(")
                for (cm in orderItemIngredients) {
                    if (addonIngredientString.isNotEmpty()) addonIngredientString.append("(")
                    if (cm.with) addonIngredientString.append("Extra ").append(cm.quantity).append(" ")
                    if (cm.without) addonIngredientString.append("No ")
                    addonIngredientString.append(cm.ingredient_name).append(": ").append(Application.currencySymbol).append(
                            Application.format(cm.total))
                    if (addonIngredientString.isNotEmpty()) addonIngredientString.append(")")
                    totalPrice += cm.total
                }
                addonIngredientString.append(")")
            }
            var special_instruction: String? = ""
            var instruction_price = 0f
            // An instruction is carried only when its text is not blank and its price is above
            // zero. Otherwise the text stays "" and the price stays 0, so a free instruction is
            // not passed on.
            if (orderItems.get(0).special_instruction.toNonNullString() != "" && orderItems.get(0).instruction_price > 0f) {
                special_instruction = orderItems.get(0).special_instruction
                instruction_price = orderItems.get(0).instruction_price
            }
            Log.e("total_amount::::::::",totalPrice.toString())

            // The display string is stored as addon_name, and addItemToDineInCart uses it both to
            // choose a branch and as the lookup key for addon rows.
            orderItem.addon_name = addonIngredientString.toString()
            addItemToDineInCart(orderItems, totalPrice, orderItem, position, orderItemAddons, orderItemIngredients,
                special_instruction!!,instruction_price)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Polling step that keeps itself going. It is posted on handler, and each run schedules the
     * next run before fetching, so an exception in the fetch still leaves the next poll queued.
     */
    var runnable = object : Runnable {
        override fun run() {
            try {
                // The delay is read on each run, so a change to TIME_TO_WAIT takes effect from the
                // next cycle.
                handler.postDelayed(this, TIME_TO_WAIT.toLong())
                fetchCreatedOrder()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Poll interval in milliseconds. Every path that starts polling resets it to 60000, which is
     * one minute.
     */
    private var TIME_TO_WAIT = 60000

    /**
     * Posts to the main looper a CountDownTimer lasting 1,000,000 ms that ticks every 1,000 ms. On
     * each tick, about a thousand in all, runnable is replaced with a new object that has the same
     * body. The timer posts nothing itself, so polling continues only when another path posts
     * runnable.
     */
    private fun startTimer() {
        try {
            Handler(Looper.getMainLooper()).post {
                // Because runnable is replaced on each tick, a later removeCallbacks(runnable)
                // targets the newest object. onPause uses removeCallbacksAndMessages(null) for
                // this reason.
                countDownTimer = object : CountDownTimer(1000000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        if (!countDownTimer!!.equals(null)) {
                            runnable = object : Runnable {
                                override fun run() {
                                    try {
                                        handler.postDelayed(this, TIME_TO_WAIT.toLong())
                                        fetchCreatedOrder()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }

                    override fun onFinish() {}
                }.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the current cart as an update of the server order at "epos/orders/" plus the order id.
     * This requires createdOrder and restaurant to be set, and the body comes from
     * generateOrderCreateParams.
     */
    fun updateOrderItem() {
        val path = "epos/orders/" + createdOrder!!.id
        val body = generateOrderCreateParams() as HashMap<String, String?>
        dineInViewModel.executeUpdateOrder(path, body, restaurant!!.business!!.id.toString())
    }

    /**
     * Builds the update body as string values, with nested structures as JSON text: order_items
     * from the cart rows, totals and guest data copied from createdOrder, and the sub-total from
     * cartSummary. When there are no cart rows, the map is returned empty.
     */
    private fun generateOrderCreateParams(): Any {
        val body = HashMap<String, String?>()
        // Inside this block createdOrder, cartSummary and dineinUser must be non-null, or the
        // non-null assertions throw.
        if (dineinCartItems.size > 0) {
            val order = createdOrder
            val items = ArrayList<CreateOrderParamsItem>()
            if (dineinCartItems.size > 0) {
                for (cartMenuItem in dineinCartItems) {
                    val item = CreateOrderParamsItem().apply {
                        addons_price = cartMenuItem.addon_price
                        instruction_price = cartMenuItem.instruction_price
                        ingredients_price = cartMenuItem.ingredients_price
                        price = cartMenuItem.menu_price
                        product_id = cartMenuItem.menu_id.toString()
                        product_name = cartMenuItem.menu_name
                        preparation_location_id = ""
                        quantity = cartMenuItem.quantity
                        sent_to_kitchen = cartMenuItem.sent_to_kitchen
                        updater_id = myPreferences.dineinUser!!.id.toString()
                        order_spilt_id = ""
                        total = cartMenuItem.total
                        special_instruction = cartMenuItem.instruction
                        sub_total = cartMenuItem.total
                        order_id = order!!.id.toString()
                        // Each cart row is matched to the server order line with the same product
                        // id and reuses that line's id. If several lines share a product, the last
                        // match wins, and with no match the id keeps its default.
                        for (om in order.order_items!!) {
                            if (om.product_id!!.toInt() == cartMenuItem.menu_id) id = om.id
                        }
                    }
                    items.add(item)
                }
            }

            // Gson writes the list as a JSON array string, so the item list travels as one form
            // value, not as nested fields.
            body["order_items"] = Gson().toJson(items)
            body["device_id"] = myPreferences.deviceId()
            body["delivery_charge"] = "0"
            body["total"] = order!!.total.toString()
            body["sub_total"] = cartSummary!!.total.toString()
            body["tax"] = "0"
            body["service_charge"] = order.service_charge.toString()
            body["order_action_id"] = "1"
            body["no_guest"] = order.no_guest.toString()
            body["updater_id"] = myPreferences.dineinUser!!.id.toString()
            body["discount"] = order.discount.toString()
            body["distance"] = "0"
            body["delivery_date"] = order.delivery_date
            body["table_id"] = order.table_id.toString()
            body["order_type_id"] = "1"
            body["order_status_id"] = "12"
            body["customer_id"] = order.customer_id
            body["order_type"] = "Dine in"
            body["gratuity"] = order.gratuity.toString()
            body["comment"] = order.comment
            body["is_archived"] = "0"
            body["print"] = "1"
            // The customer object is always serialised. When the order has no customer, its fields
            // keep whatever defaults CustomerParams has.
            val customer = CustomerParams()
            if (order.customer != null) {
                customer.id = order.customer!!.id
                customer.mobile = order.customer!!.mobile
                customer.name = order.customer!!.name
                customer.email = order.customer!!.email
                customer.street = if (order.customer!!.street.toNonNullString() != "") order.customer!!.street else ""
                customer.postcode = if (order.customer!!.postcode.toNonNullString() != "") order.customer!!.postcode else ""
                customer.house_no = if (order.customer!!.house_no.toNonNullString() != "") order.customer!!.house_no else ""
                customer.city = if (order.customer!!.city.toNonNullString() != "") order.customer!!.city else ""
                // The distance is tested on the order's customer, but the value comes from the
                // restaurant's epos_customer when the test passes.
                customer.distance = if (order.customer!!.distance.toNonNullString() != "") restaurant!!.epos_customer!!.distance else ""
                customer.news_letter = if (order.customer!!.news_letter.toNonNullString() != "") order.customer!!.news_letter else ""
            }
            body["customer"] = Gson().toJson(customer)
            Log.e("orderitems UPDATE::", Gson().toJson(body))
        }

        return body
    }

    /**
     * Saves the item coming back from the addon screen on a worker thread. A row with no addon
     * text is looked up by product id and menu key; a row with addon text is looked up by product
     * id and that exact string. A new row is inserted, or a found row has its quantity replaced
     * (not added to) and its total recomputed.
     */
    private fun addItemToDineInCart(orderItems: ArrayList<OrderItem>, subItemTotal: Float, cartMenu: OrderItem,
                                    position: Int, orderAddons: ArrayList<OrderItemAddon>, orderIngredients: ArrayList<OrderItemIngredient>,
                                    special_instruction: String, instruction_price: Float) {

        try {
            Thread(Runnable {

                val appDatabase = Application.appDatabase!!
                // Items with different addon or ingredient strings give separate cart rows,
                // because the addon string is part of the lookup key.
                if (cartMenu.addon_name.toNonNullString() == "") {
                    val menu = (if (orderItems.size > 0 && cartMenu.product_name.equals(cartMenu.product_name, true)) "" else cartMenu.product_name)
                    // order_id holds the product id (set in getOrderItemFromProduct), so the
                    // lookup finds an earlier plain row of the same product.
                    val oldItem = appDatabase.dineinCartItemDao()!!.getCartMenuItem(cartMenu.order_id!!.toInt(), menu)
                    if (oldItem == null) {
                        val cartItem = DineInCartItem().apply {
                            // The positional destructuring takes the product id, size name, item
                            // id and price from the OrderItem by component order, so any
                            // reordering of OrderItem's properties changes what lands in these
                            // variables.
                            val (_, _, _, _, productId, _, sizeName, _, itemId, _, _, _, _, _, itemPrice) = cartMenu

                            quantity = orderItems.get(0).quantity
                            menu_price = itemPrice
                            this.menu_id = productId!!.toInt()
                            id = itemId!!.toInt()
                            menu_name = cartMenu.product_name
                            menu_size = (if (cartMenu.product_name.equals(sizeName, true)) "" else sizeName)
                            res_id = restaurant!!.id
                            instruction = special_instruction
                            this.instruction_price = instruction_price
                            this.addon_name = cartMenu.addon_name
                            addon_price = subItemTotal
                            // Line total worked through: quantity 2, menu price 5.00, addons 1.50
                            // and instruction 0.50 give 2 × 7.00 = 14.00.
                            total = quantity * (menu_price + addon_price + instruction_price)
                            order_item_addons.addAll(orderAddons)
                            order_item_ingredients.addAll(orderIngredients)
                        }

                        Application.appDatabase!!.dineinCartItemDao()!!.insertAll(cartItem)

                    } else {
                        with(oldItem) {
                            // The stored addon and instruction prices are kept, and only the
                            // quantity from the result replaces the old one.
                            quantity = orderItems.get(0).quantity
                            total = quantity * (menu_price + addon_price + this.instruction_price)
                        }
                        Application.appDatabase!!.dineinCartItemDao()!!.update(oldItem)

                    }
                } else {
                    val addon_name = cartMenu.addon_name
                    // Addon rows must match on the whole display string, so the same addons in a
                    // different order form a different row.
                    val oldItem = Application.appDatabase!!.dineinCartItemDao()!!.getCartAddonMenuItem(cartMenu.order_id!!.toInt(), addon_name)
                    if (oldItem == null) {
                        val cartItem = DineInCartItem().apply {
                            val (_, _, _, _, productId, _, sizeName, _, itemId, _, _, _, _, _, itemPrice) = cartMenu

                            quantity = orderItems.get(0).quantity
                            menu_price = itemPrice
                            this.menu_id = productId!!.toInt()
                            id = itemId!!.toInt()
                            menu_name = cartMenu.product_name
                            menu_size = (if (cartMenu.product_name.equals(sizeName, true)) "" else sizeName)
                            res_id = restaurant!!.id
                            instruction = special_instruction
                            this.instruction_price = instruction_price
                            this.addon_name = cartMenu.addon_name
                            addon_price = subItemTotal
                            total = quantity * (menu_price + addon_price + instruction_price)
                            order_item_addons.addAll(orderAddons)
                            order_item_ingredients.addAll(orderIngredients)
                        }

                        Application.appDatabase!!.dineinCartItemDao()!!.insertAll(cartItem)

                    } else {
                        with(oldItem) {
                            quantity = orderItems.get(0).quantity
                            total = quantity * (menu_price + addon_price + this.instruction_price)
                        }

                        Application.appDatabase!!.dineinCartItemDao()!!.update(oldItem)
                    }
                }
                // Back on the UI thread, the tapped row and the checkout bar are refreshed. If an
                // order exists, the pending poll and the timer are reset through startTimer.
                if (getActivity() != null) requireActivity().runOnUiThread {
                    menuAdapter!!.notifyItemChanged(position)
                    checkAndUpdateCheckoutLayout()

                    // Only the callback for the current runnable object is removed here. The timer
                    // restarted below replaces that object again on each tick.
                    if (createdOrder != null) {
                        handler.removeCallbacks(runnable)
                        countDownTimer?.cancel()
                        startTimer()

                    }


                }
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Refreshes the shared cart badge first, then the checkout bar from the dine-in cart summary.
     */
    private fun checkAndUpdateCheckoutLayout() {
        CommonFunctions.notifyCartCount(context)
        updateCheckoutLayout()
    }

    /**
     * Queries the summary off the main thread and keeps it in cartSummary for later order updates.
     * If the fragment has lost its activity, the UI step is skipped, but the stored value is still
     * updated.
     */
    private fun updateCheckoutLayout() {
        try {
            Thread(Runnable {
                cartSummary = Application.appDatabase!!.dineinCartItemDao()!!.cartSummary
                if (getActivity() != null) requireActivity().runOnUiThread {
                    // The bar shows only while the summary has at least one item. An empty or
                    // missing summary hides it.
                    if (cartSummary != null && cartSummary!!.items > 0) {
                        viewDataBinding!!.llCheckout.visibility = View.VISIBLE
                        viewDataBinding!!.tvTotal.text = "Total: ${Application.currencySymbol}${Application.format(cartSummary!!.total)}"
                    } else {
                        viewDataBinding!!.llCheckout.visibility = View.GONE
                    }
                }
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the closed-restaurant screen with the message. With shouldGoBack true, its result also
     * pops this screen through the res_close listener.
     */
    fun showRestaurantIsClosed(message: String, shouldGoBack: Boolean) {
        try {
            findNavController().navigate(
                DineInHomeDirections.actionDineinToResclose(message, shouldGoBack))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears and rebuilds the sub-category chips from the tapped category's enabled children, then
     * requests menus either for the first child or for the category itself. The menu list stays
     * hidden until the menu observer shows it again.
     */
    private fun scrollToCategory(position: Int, data: Any?) {
        try {
            val category = data as Category
            viewDataBinding!!.rvMenu.visibility = View.GONE
            childrens.clear()
            if (category.children != null && category.children.size > 0) {
                viewDataBinding!!.rvMenuSubCategory.visibility = View.VISIBLE
                for (i in 0 until category.children.size) {
                    if (!category.children[i].disabled) {
                        val children = Children().apply {
                            name = category.children[i].title
                            id = category.children[i].id
                        }
                        childrens.add(children)
                        // The first child is preselected only when it is enabled, because disabled
                        // children skip this block.
                        if (i == 0) {
                            childrenAdapter!!.setCategory(category.children[0].id)
                        }
                    }
                }
            } else {
                viewDataBinding!!.rvMenuSubCategory.visibility = View.GONE
            }

            // With chips present, the children list itself is appended to feed as a single
            // element. The first child's menus are fetched only when no child is selected yet or
            // the first child already is.
            if (childrens.size > 0) {
                feed.add(childrens)
                if (category.children != null && category.children.size > 0) {
                    // selectedCategory returns 0 when nothing is selected. Any other selected
                    // child stops the automatic fetch, so tapping a category does not override a
                    // chip the user picked.
                    if (childrenAdapter!!.selectedCategory() == 0 || childrenAdapter!!.selectedCategory() == category.children[0].id) {
                        childrenAdapter!!.setCategory(category.children[0].id)
                        fetchDineinMenuByCategory(category.children[0].id.toString())
                    }
                }
            } else {
                fetchDineinMenuByCategory(category.category_id.toString())
            }

            childrenAdapter!!.notifyDataSetChanged()
            menuAdapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the load chain. This requires a stored logged-in user and a current restaurant, or
     * the assertions throw. A blank table-number argument is sent as "".
     */
    private fun fetchRestaurantDetails() {
        val userId = myPreferences.loggedInUserDetails!!.id.toString()
        val qrCode = args.qrCode
        var tableNumber: String? = ""
        if (args.tableNumber.toNonNullString() != "") tableNumber = args.tableNumber
        dineInViewModel.executeGetRestaurantsDetails(userId, qrCode, tableNumber!!, myPreferences.currentRestaurantDetail!!.business!!.id.toString())
    }

    /**
     * Polls the known order by id. If none has been received yet, it falls back to the order id
     * from the navigation arguments. This requires restaurant to be loaded.
     */
    private fun fetchCreatedOrder() {
        var orderId = if (createdOrder != null) createdOrder!!.id else args.createdOrderId
        dineInViewModel.executeDineInCreatedOrder(orderId.toString(), restaurant!!.business!!.id.toString())
    }

    /**
     * Wires the view model's results to the screen. Details lead to the category and full-menu
     * requests, categories lead to the first category's menus, and the order and update results
     * keep createdOrder, the cart and polling in step.
     */
    override fun setupObserver() {
        dineInViewModel.lvGetDineinRestaurantsDetails.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    requireActivity().runOnUiThread { viewDataBinding!!.llLoading.visibility = View.VISIBLE }
                }
                Status.SUCCESS -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llLoading.visibility = View.GONE
                    }
                    // The restaurant is also published globally through
                    // Application.openedRestaurantDetails. Categories and the full menu are
                    // requested only after business is known, because both need its id.
                    restaurant = it.data
                    Application.openedRestaurantDetails = it.data
                    business_id = it.data!!.business!!.id
                    fetchDineInCategory()
                    fetchAllMenu()
                }

                else -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llLoading.visibility = View.GONE
                    }
                }
            }
        })

        // Keeps only top-level enabled categories, meaning those with a blank parent_id. The first
        // one becomes selected when nothing is selected or it already is, and its menus are
        // requested.
        dineInViewModel.lvGetDineinCategory.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    val categories = ArrayList<DineinCategories>()
                    categories.addAll(it.data!!)
                    dineinCategories.clear()
                    for (c in categories) {
                        // Children are not added here as entries of their own. setUpAdapters
                        // reaches them through each category's children property.
                        if (c.parent_id.toNonNullString() == "" && !c.disabled) dineinCategories.add(c)
                    }
                    if (dineinCategories.size > 0) {
                        // selectedDineInCategory is 0 before any choice, so the first category is
                        // chosen on first load but not when the user has already picked another
                        // one.
                        if (categoryAdapter!!.selectedDineInCategory() == 0 || categoryAdapter!!.selectedDineInCategory() == dineinCategories[0].id) {
                            categoryAdapter!!.setDineInCategory(dineinCategories.get(0).id)
                            fetchDineinMenuByCategory(dineinCategories[0].id.toString())
                            if (getActivity() != null) requireActivity().runOnUiThread { categoryAdapter!!.notifyDataSetChanged() }
                        }
                        // When opened from order history, the order is fetched at once and then
                        // every 60 s through runnable.
                        if (args.fromHistory) {
                            handler.removeCallbacks(runnable)
                            fetchCreatedOrder()
                            TIME_TO_WAIT = 60000
                            handler.postDelayed(runnable, TIME_TO_WAIT.toLong())
                        }
                        setUpAdapters()
                    }
                }

                else -> {

                }
            }
        })

        // This observer fills dineinMenus for the visible category; the next one fills
        // dineinAllMenus for search from the full-menu request (its own LiveData).
        dineInViewModel.lvGetDineinMenus.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llNoData.visibility = View.GONE
                        viewDataBinding!!.llLoadingView.visibility = View.VISIBLE
                        viewDataBinding!!.rvMenu.visibility = View.VISIBLE
                    }
                }
                Status.SUCCESS -> {
                    val menus = ArrayList<DineInMenu>()
                    menus.addAll(it.data!!)
                    dineinMenus.clear()
                    for (m in menus) {
                        // Only dine-in items that are not disabled are shown, banquet items only on
                        // a banquet day; anything else returned by the server is dropped.
                        if (m.is_dinein && (!m.is_banquet || Application.showBanquetPorducts) && !m.disabled) {
                            // The price is recomputed before the menu is kept, so the list and the
                            // cart use the computed price and not the raw server value.
                            m.price = "1".calculatedProductPrice(m)
                            dineinMenus.add(m)
                        }
                    }
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llLoadingView.visibility = View.GONE
                        // An empty filtered result shows the no-data view and skips setUpAdapters,
                        // so feed keeps what it held before.
                        if (dineinMenus.size == 0) {
                            viewDataBinding!!.llNoData.visibility = View.VISIBLE
                            viewDataBinding!!.rvMenu.visibility = View.GONE
                        } else {
                            viewDataBinding!!.llNoData.visibility = View.GONE
                            viewDataBinding!!.rvMenu.visibility = View.VISIBLE
                            setUpAdapters()
                        }
                    }
                }

                else -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llLoadingView.visibility = View.GONE
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.rvMenu.visibility = View.GONE
                    }
                }
            }
        })

        // Fills the search source silently, with no loading or empty-state UI. An error is only
        // logged.
        dineInViewModel.lvGetDineinAllMenus.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    val menus = ArrayList<DineInMenu>()
                    menus.addAll(it.data!!)
                    dineinAllMenus.clear()
                    for (m in menus) {
                        if (m.is_dinein && (!m.is_banquet || Application.showBanquetPorducts) && !m.disabled) {
                            m.price = "1".calculatedProductPrice(m)
                            dineinAllMenus.add(m)
                        }
                    }
                }
                else -> {
                    Log.e("menu_error:", Gson().toJson(it.message))
                }
            }
        })

        // The result of the online cart delete is observed but not acted on in any state.
        dineInViewModel.lvDeleteCartOnline.observe(this, Observer {
            when (it.status) {
                Status.LOADING -> {
                }

                Status.SUCCESS -> {
                }

                Status.ERROR -> {

                }
            }
        })

        // A polled order replaces createdOrder and rebuilds the local dine-in cart from its lines.
        dineInViewModel.lvDineInCreatedOrder.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        createdOrder = it.data!!
                        addOrupdateItemToDineInCart(createdOrder!!)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        })
        // This observer and the next one are identical; each removes the pending poll before
        // posting runnable, so a successful update leaves a single polling loop.
        dineInViewModel.lvDineInUpdateOrder.observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        createdOrder = it.data!!
                        TIME_TO_WAIT = 60000
                        handler.removeCallbacks(runnable)
                        handler.postDelayed(runnable, TIME_TO_WAIT.toLong())

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        })

        dineInViewModel.lvDineInUpdateOrder.observe(this, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    try {
                        createdOrder = it.data!!
                        TIME_TO_WAIT = 60000
                        handler.removeCallbacks(runnable)
                        handler.postDelayed(runnable, TIME_TO_WAIT.toLong())

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                else -> {}
            }
        })

    }

    /**
     * Opens profile editing only for a signed-in user. Guests get no response.
     */
    override fun profileClick() {
        try {
            if (loggedInUser != null) {
                findNavController().navigate(DineInHomeDirections.actionDineInHomeToProfileEdit())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun ivBackClick() {
        requireActivity().onBackPressed()
    }

    /**
     * Mirrors the server order into the local dine-in cart on a worker thread. The table is wiped
     * first, then every order line becomes a row with the same addon string format and pricing as
     * addItemToDineInCart. The UI is refreshed after each row.
     */
    private fun addOrupdateItemToDineInCart(createdOrder: CreatedOrder) {
        try {
            val cartItems = ArrayList<DineInCartItem>()
            Thread(Runnable {
                val db = Application.appDatabase!!
                // Wiping the table first means cart rows that are no longer on the server order
                // disappear on each poll.
                db.dineinCartItemDao()!!.nukeTable()
                for (items in createdOrder.order_items!!) {
                    val order_item_id = items.component4()
                    val menu_id = items.component5()
                    val menu_name = items.component6()
                    val menu_size = items.component7()
                    var special_instruction = items.component13()
                    val menu_price = items.component15()
                    var instruction_price = items.component19()
                    val quantity = items.component25()
                    val order_item_addons = items.component34()
                    val order_item_ingredients = items.component35()
                    val order_item_addon_list = ArrayList<OrderItemAddon>()
                    val order_item_ingredient_list = ArrayList<OrderItemIngredient>()

                    val dineinCartItem = DineInCartItem().apply {
                        this.quantity = quantity!!
                        this.menu_price = menu_price!!
                        this.menu_id = menu_id!!.toInt()
                        this.id = order_item_id!!.toInt()
                        this.menu_name = menu_name
                        // Size is blanked when it repeats the menu name, ignoring case. For
                        // example, name "Cola" with size "cola" stores "".
                        this.menu_size = (if (menu_name.equals(menu_size, true)) "" else menu_size)
                        res_id = myPreferences.currentRestaurantDetail!!.id
                    }
                    val addons_ingredients = StringBuilder()

                    if (order_item_addons != null && order_item_addons.size > 0) {
                        order_item_addon_list.addAll(order_item_addons)
                    }

                    if (order_item_ingredients != null && order_item_ingredients.size > 0) {
                        order_item_ingredient_list.addAll(order_item_ingredients)
                    }

                    var s_total = 0.0f
                    if (order_item_addon_list.size > 0) {
                        addons_ingredients.append("(")
                        for (cm in order_item_addon_list) {
                            val addon_name = cm.component7()
                            val price = cm.component11()
                            val total = cm.component12()
                            if (addons_ingredients.isNotEmpty()) addons_ingredients.append("(")
                            addons_ingredients.append(addon_name).append(": ").append(Application.currencySymbol)
                                .append(Application.format(price))
                            if (addons_ingredients.isNotEmpty()) addons_ingredients.append(")")
                            s_total += total!!
                        }
                        addons_ingredients.append(")")
                    }
                    if (order_item_ingredient_list.size > 0) {
                        if (order_item_addon_list.size > 0) addons_ingredients.append(",")
                        addons_ingredients.append("(")
                        for (cm in order_item_ingredient_list) {
                            val ingredient_name = cm.component8()
                            val price = cm.component11()
                            val quantity = cm.component12()
                            val `with` = cm.component13()
                            val without = cm.component14()
                            if (addons_ingredients.isNotEmpty()) addons_ingredients.append("(")
                            if (`with`) addons_ingredients.append("Extra ").append(quantity).append(" ")
                            if (without) addons_ingredients.append("No ")
                            addons_ingredients.append(ingredient_name).append(": ").append(Application.currencySymbol).append(
                                Application.format(price))
                            if (addons_ingredients.isNotEmpty()) addons_ingredients.append(")")
                            // Ingredients, like addons, add their line total.
                            s_total += cm.total
                        }
                        addons_ingredients.append(")")
                    }
                    // An instruction with blank text or a price of zero or less is dropped
                    // entirely, and its price is reset to 0.
                    if (special_instruction.toNonNullString() == "" || !(instruction_price > 0f)) {
                        special_instruction = null
                        instruction_price = 0f
                    }

                    dineinCartItem.addon_name = addons_ingredients.toString()
                    dineinCartItem.addon_price = s_total
                    dineinCartItem.instruction = special_instruction
                    dineinCartItem.instruction_price = instruction_price
                    // Same formula as for a new cart row: quantity 1, price 4.00, addons 1.00 and
                    // no instruction give 5.00.
                    dineinCartItem.total = dineinCartItem.quantity * (dineinCartItem.menu_price + dineinCartItem.addon_price + instruction_price)
                    dineinCartItem.order_item_addons.addAll(order_item_addons)
                    dineinCartItem.order_item_ingredients.addAll(order_item_ingredients)
                    addons_ingredients.delete(0, addons_ingredients.length)
                    cartItems.add(dineinCartItem)

                    // Since the table was wiped above, this finds an existing row only when two
                    // order lines in the same order share an item id.
                    if (db.dineinCartItemDao()!!.getDineinCartItemFromOrderItemId(order_item_id!!.toInt()) != null) {
                        db.dineinCartItemDao()!!.updateAndReplace(dineinCartItem)
                    } else {
                        db.dineinCartItemDao()!!.insertAll(dineinCartItem)
                    }
                    // Each refresh is posted per order line, so a long order queues one refresh
                    // for each line.
                    if (getActivity() != null) requireActivity().runOnUiThread {
                        menuAdapter!!.notifyDataSetChanged()
                        checkAndUpdateCheckoutLayout()
                    }
                }
                Log.e("ALL DATA:::::::::::::::", Gson().toJson(db.dineinCartItemDao()!!.getAll()))

            }).start()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds categories and feed from the current category and menu lists, then copies feed into
     * filtered. The first menu's category becomes the single header, and the product image setting
     * is pushed into the adapter.
     */
    private fun setUpAdapters() {

        if (getActivity() != null) requireActivity().runOnUiThread {
            viewDataBinding!!.llLoading.visibility = View.GONE
        }
        // All four lists are cleared before rebuilding, so calling this twice does not duplicate
        // entries.
        feed.clear()
        categories.clear()
        suggested.clear()
        menucategoryArrayList.clear()
        if (suggested.size > 0) {
            feed.add(Category("Recommended", 0))
            feed.addAll(suggested)
            val c = Category().apply {
                category_name = "Recommended"
                category_id = 0
            }
            categories.add(c)
        }
        try {
            if (dineinCategories.size > 0) {
                for (i in 0 until dineinCategories.size) {
                    val c = Category().apply {
                        category_name = dineinCategories[i].title
                        category_id = dineinCategories[i].id
                        val children = dineinCategories[i].children
                        if (children != null && children.size > 0) {
                            this.children = children
                        }
                    }
                    categories.add(c)
                    menucategoryArrayList.add(c)
                }
            }

            // The header takes its id and name from the first menu, on the rule that dineinMenus
            // all belong to the one selected category.
            if (dineinMenus.size > 0) {
                val c = Category().apply {
                    category_id = dineinMenus[0].category_id
                    category_name = dineinMenus[0].category_name
                }
                feed.add(c)
                feed.addAll(dineinMenus)
            }

            if (getActivity() != null) requireActivity().runOnUiThread {
                categoryAdapter!!.notifyDataSetChanged()
                menuAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            productImageSettings = "product_image_visible".findSetting()
            // menuAdapter was constructed with the earlier value, so it is handed the new one too.
            showMenuImage = (if (productImageSettings != null) productImageSettings!!.value.equals("yes", true) else false)
            menuAdapter!!.showMenuImage = showMenuImage
            // Replacing filtered with feed discards any active search result whenever menus
            // reload.
            filtered.clear()
            filtered.addAll(feed)
            if (getActivity() != null) requireActivity().runOnUiThread { menuAdapter!!.notifyDataSetChanged() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The category id is sent as a string. The other literal arguments are passed through
     * unchanged to executeGetDineinMenu.
     */
    private fun fetchDineinMenuByCategory(category_id: String) {
        dineInViewModel.executeGetDineinMenu(category_id, "0", "1", restaurant!!.business!!.id!!)
    }

    /**
     * Uses the same view model call with an empty category id to request the whole menu for
     * search.
     */
    private fun fetchAllMenu() {
        dineInViewModel.executeGetDineinMenu("", "0", "1", restaurant!!.business!!.id!!)
    }

    /**
     * Fetches categories for the current business. This requires restaurant and its business id,
     * or the assertions throw.
     */
    private fun fetchDineInCategory() {
        dineInViewModel.executeGetCategory("1", "0", "1", restaurant!!.business!!.id!!)
    }

    override fun getBindingVariable(): Int {
        return 14
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_dinein_home
    }

    /**
     * Two request codes are handled. A refresh result carries the created order as JSON: the cart
     * is rebuilt from it and polling restarts after 60 s. A no-internet result restarts the load
     * chain.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Bad JSON is caught here so the screen keeps its previous order. A valid "null"
            // string leaves createdOrder null, and nothing more happens.
            if (requestCode == Constants.CODE_REFRESH && data != null) {
                try {
                    createdOrder = Gson().fromJson(data.getStringExtra("created_order"),
                        CreatedOrder::class.java)
                    if (createdOrder != null) {
                        addOrupdateItemToDineInCart(createdOrder!!)
                        if (runnable != null) {
                            handler.removeCallbacks(runnable)
                            TIME_TO_WAIT = 60000
                            handler.postDelayed(runnable, TIME_TO_WAIT.toLong())
                        }
                    }

                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                }
            }

            // Checked separately, so a result matching neither code is ignored.
            if (requestCode == Constants.CODE_NO_INTERNET) {
                fetchRestaurantDetails()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each resume refreshes the badge and the checkout bar, and restarts polling when an order is
     * known, since onPause removed every callback.
     */
    override fun onResume() {
        super.onResume()
        checkAndUpdateCheckoutLayout()
        Log.e("On onResume", "DineIn menu")

        // The first poll comes a full 60 s after resuming, not at once.
        if (createdOrder != null) {
            TIME_TO_WAIT = 60000
            if (runnable != null) {
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, TIME_TO_WAIT.toLong())
            }
        }
    }

    /**
     * Polling must not run while paused, so everything queued on handler is cleared.
     */
    override fun onPause() {
        super.onPause()
        // Polling stops while the screen is away and onResume starts it again. The timer swaps
        // the runnable object, so every pending poll on this screen's handler is removed.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The countdown timer runs independently of the handler and is only stopped here or on the
     * next cart save, so it is cancelled when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
