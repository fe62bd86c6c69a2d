/*
 * Drives a single restaurant's home screen: it loads the restaurant, its menu and its offers, and
 * lets the user browse, search and add items to the cart. The load runs as a chain through
 * HomeViewModel. setupUI calls fetchRestaurantDetails, the restaurant observer calls
 * fetchCategoryAndMenus, and the menu observer builds the allergy chips, flattens the menu,
 * requests offers and rebuilds the feed. The feed is a mixed list of allergy rows, category
 * headers and menu items. It is copied into the filtered list the menu adapter shows, and the
 * category strip, search and scroll listener all index into it. Cart totals and last-order
 * snippets are read from the app database on worker threads and posted back to the main thread.
 * Application.isDineInOpen, set in onResume, picks the dine-in or normal cart data.
 */
package com.alrovik.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.common.MyLocation
import com.alrovik.data.adapter.OffersAdapter
import com.alrovik.data.adapter.RestaurantMenuAdapter
import com.alrovik.data.adapter.RestaurantMenuCategoryAdapter
import com.alrovik.data.adapter.SnippetAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.Allergy
import com.alrovik.data.model.AllergyCaution
import com.alrovik.data.model.AllergyItem
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.Category
import com.alrovik.data.model.Header
import com.alrovik.data.model.Menu
import com.alrovik.data.model.OfferSimplify
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.RestaurantMiniSnippet
import com.alrovik.databinding.FragmentHomeBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.alrovik.ui.transport.TransportActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.Validators.isNullOrEmpty
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject

/**
 * getViewModel hands this fragment to setNavigator, so the HomeNavigator overrides below
 * (checkoutClick, ivSearchPostcode, locationChange and the rest) are what the view model can call
 * back into.
 */
@AndroidEntryPoint(BaseFragment::class)
class HomeFragment : Hilt_HomeFragment<FragmentHomeBinding, HomeViewModel>(), HomeNavigator {

    /**
     * Navigation arguments; only isFromRecorder is read, and when it is set, setupUI jumps
     * straight to the cart.
     */
    private val args: HomeFragmentArgs by navArgs()
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Flat list of every menu item across all categories, refilled on each menu success;
     * findMenuItemById searches it to turn offer item ids into names, and setUpAdapters scans it
     * for featured items.
     */
    private val restaurant_menu = ArrayList<Menu>()
    /**
     * Read in place of restaurant_menu by setUpAdapters and findMenuItemById while
     * Application.isDineInOpen is true.
     */
    private val dinein_restaurant_menu = ArrayList<Menu>()
    private var menuAdapter: RestaurantMenuAdapter? = null
    /**
     * Chips for the horizontal category strip, in the same order as the headers in feed; the
     * scroll listener and the chip adapter both work with indexes into this list.
     */
    private val categories = ArrayList<Category>()
    /**
     * Featured items for the Recommended section; setUpAdapters sets each one's category_id to 0
     * so it maps to the Recommended chip.
     */
    private val suggested = ArrayList<Menu>()
    /**
     * The full unfiltered feed in display order: one Allergy row, an optional AllergyCaution row,
     * then Category headers each followed by their Menu items; searchMenu and the scroll listener
     * both read from it.
     */
    private val feed = ArrayList<Any>()
    /**
     * Categories whose menuNew holds their items; searchMenu walks this list to build per-category
     * results.
     */
    private val menucategoryArrayList = ArrayList<Category>()
    private var categoryAdapter: RestaurantMenuCategoryAdapter? = null
    private var restaurant: BusinessRestaurant? = null
    var offerLayoutManager: LinearLayoutManager? = null
    var categoryLayoutManager: LinearLayoutManager? = null
    var menuLayoutManager: LinearLayoutManager? = null
    private var message: String? = null
    @Inject
    override lateinit var myPreferences: MyPreferences
    private val offers = ArrayList<OfferSimplify>()
    var isKeyboardShowing = false
    /**
     * The list the menu adapter actually displays: either a full copy of feed or the current
     * search result, so it must be refilled and notified whenever feed changes.
     */
    private val filtered = ArrayList<Any>()
    /**
     * The allergy chips currently shown: all of mainAllergyItems or a shortened slice plus a
     * "More" or "Less" toggle entry whose icon is -1. setUpLessAllergies can replace this
     * reference, so setUpAdapters must run afterwards to wrap the new list.
     */
    private var allergies: ArrayList<AllergyItem> = ArrayList()
    /**
     * Every allergy chip the restaurant declares, rebuilt by initlizeAlergies; allergies is always
     * derived from it.
     */
    private val mainAllergyItems = ArrayList<AllergyItem>()
    private var allOffers: AllOffers? = null
    /**
     * Request code for the location permission request; onRequestPermissionsResult below branches
     * only on Constants.PERMISSION_CODE_LOCATION.
     */
    val REQUEST_LOCATION = 1
    private val homeViewModel: HomeViewModel by viewModels()
    /**
     * Restored from preferences in setupUI and replaced by a successful postcode search; while it
     * is null, displayAddress shows the postcode entry instead of the address bar.
     */
    private var currentPostcode: Postcode? = null
    private var dateFormat: SimpleDateFormat? = null
    private var calendar: Calendar? = null
    private var date: String? = null
    private var snippetAdapter: SnippetAdapter? = null
    private var offersAdapter: OffersAdapter? = null
    /**
     * Adapter data for the mini snippet pager: an optional cart summary card first, then the last
     * order; it is changed only inside the main-thread block of updateMiniView, or cleared for
     * logged-out users.
     */
    private val snippetArrayList = ArrayList<Any>()
    /**
     * Holds at most one OrderHistory; the last-order observer replaces its content only when the
     * newest order qualifies, otherwise the previous entry stays.
     */
    private val lastOrderList = ArrayList<OrderHistory>()
    private var table_id: String? = null
    private var qr_code: String? = null
    private var table_number: String? = null
    /**
     * Reused by scrollToCategory with a new target each time; snapping to start puts the chosen
     * header at the top of the list.
     */
    var menuSmoothScroller: RecyclerView.SmoothScroller? = null
    var categorySmoothScroller: RecyclerView.SmoothScroller? = null
    private var offersTimer: Timer? = null

    /**
     * Layout the base class inflates into FragmentHomeBinding.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    override fun getBindingVariable(): Int {
        return 21
    }

    /**
     * Registers this fragment as navigator on every call before returning the shared view model
     * instance.
     */
    override fun getViewModel(): HomeViewModel {
        homeViewModel.setNavigator(this)
        return homeViewModel
    }

    /**
     * Runs the screen setup in a fixed order: result listeners, values restored from preferences,
     * adapters, listeners, then fetchRestaurantDetails to start the network chain, then the
     * receiver, offers slider and address bar.
     */
    override fun setupUI() {

        // Navigates to the cart at once, but the rest of the setup below still runs, so the home
        // screen is ready when the user comes back.
        if(args.isFromRecorder){
            findNavController().navigate(HomeFragmentDirections.actionHomeToCart())
        }

        getFragmentResult()

        calendar = Calendar.getInstance()
        dateFormat = SimpleDateFormat("MM/dd/yyyy")
        // The formatted device date is only logged; nothing else in the fragment reads date.
        date = dateFormat!!.format(calendar!!.time)
        Log.e("device current date:", date.toString())

        // Restores the last postcode and restaurant so displayAddress and the click handlers have
        // values before the network responses arrive.
        if (myPreferences!!.currentPostcode != null) currentPostcode = myPreferences!!.currentPostcode!!
        if (myPreferences!!.currentRestaurantDetail != null) restaurant = myPreferences!!.currentRestaurantDetail!!

        if (myPreferences!!.loggedInUserDetails != null) {
            viewDataBinding!!.tvUserName.text = String.format(
                "Hi, %s",
                myPreferences!!.loggedInUserDetails!!.first_name
            )
        } else {
            viewDataBinding!!.tvUserName.text = "Hi, User"
        }


        // A chip click passes its Category to scrollToCategory. For restaurant categories, the
        // chip holds the same Category object that setUpAdapters put in feed, so feed.indexOf
        // finds the header.
        categoryAdapter = RestaurantMenuCategoryAdapter(
            false,
            categories,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    scrollToCategory(data)
                }
            })
        categoryLayoutManager = LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false)
        viewDataBinding!!.rvMenuCategory.layoutManager = categoryLayoutManager
        viewDataBinding!!.rvMenuCategory.adapter = categoryAdapter

        // Images are shown when the restaurant is still unknown, has no image_type, or has
        // image_type "yes"; the menu observer overwrites showMenuImage once the real restaurant is
        // loaded.
        menuAdapter = RestaurantMenuAdapter(
            requireActivity(),
            filtered,
            restaurant == null || restaurant!!.image_type == null || restaurant!!.image_type.equals("yes", ignoreCase = true),
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    // While online_order is "no", every row click opens the closed screen instead
                    // of adding or opening items; restaurant!! here expects the restaurant to be
                    // loaded already.
                    if (restaurant!!.online_order.equals("no", ignoreCase = true)) {
                        showRestaurantIsClosed(
                            "Unfortunately, " + restaurant!!.restaurant_name + " is currently not accepting online orders",
                            false
                        )
                    } else if (data is Header) {
                        // A header whose addonId is 1 opens the menu search screen in
                        // TransportActivity with CODE_REFRESH as the request code; other headers
                        // do nothing.
                        if (data.addonId == 1) {
                            startActivityForResult(
                                Intent(requireActivity(), TransportActivity::class.java).putExtra("destination", "search_menu")
                                    .putExtra("name", restaurant!!.restaurant_name).putExtra("hideToolbar", true),
                                Constants.CODE_REFRESH
                            )
                        }
                    } else if (data != null) {
                        // Menu items and the allergy "More"/"Less" toggle strings are sorted out
                        // in menuItemClick.
                        menuItemClick(position, data)
                    }
                }
            })
        menuLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        viewDataBinding!!.rvMenu.layoutManager = menuLayoutManager
        viewDataBinding!!.rvMenu.adapter = menuAdapter

        // Snapping to the start edge lines a chip or header up with the left or top edge instead
        // of just scrolling it into view.
        categorySmoothScroller = object : LinearSmoothScroller(activity) {
            override fun getHorizontalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        menuSmoothScroller = object : LinearSmoothScroller(activity) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }

        viewDataBinding!!.rvSnippetItems.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper makes the snippet strip move one card per swipe, and the indicator
        // tracks which card is current.
        var snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(viewDataBinding!!.rvSnippetItems)
        // The snippet adapter reports a clicked OrderHistory, a "removed" string or a cart card,
        // all routed through manageLastOrderClick.
        snippetAdapter = SnippetAdapter(snippetArrayList, object : RecyclerViewItemClickListener {
            override fun onItemClick(position: Int, data: Any?) {
                manageLastOrderClick(data)
            }
        })
        viewDataBinding!!.rvSnippetItems.adapter = snippetAdapter
        val recyclerIndicator = viewDataBinding!!.recyclerIndicator
        recyclerIndicator.attachToRecyclerView(viewDataBinding!!.rvSnippetItems)

        setListeners()

        fetchRestaurantDetails()

        // Reacts only when the intent carries refresh=true; onResume registers this receiver for
        // the "pushNotification" action and onStop unregisters it.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val refresh = intent.getBooleanExtra("refresh", false)
                if (refresh) {
                    checkAndUpdateCheckoutLayout()
                }
            }
        }

        // Only the card titled "recommend a friend" (case-insensitive) navigates, to rewards; taps
        // on any other offer card are ignored.
        offersAdapter = OffersAdapter(
            requireActivity(),
            offers,
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    val offerSimplify = (data as OfferSimplify)
                    if (offerSimplify.title.equals("recommend a friend", ignoreCase = true)) {
                        findNavController().navigate(HomeFragmentDirections.actionHomeToRewards())
                    }
                }
            })
        offerLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        viewDataBinding!!.rvOffers.layoutManager = offerLayoutManager
        viewDataBinding!!.rvOffers.adapter = offersAdapter
        val offersIndicator = viewDataBinding!!.offersIndicator
        offersIndicator.attachToRecyclerView(viewDataBinding!!.rvOffers)
        // LinearSnapHelper settles the offers strip on the nearest card after a fling, which keeps
        // findLastCompletelyVisibleItemPosition meaningful for the timer below.
        val offersSnapHelper: SnapHelper = LinearSnapHelper()
        offersSnapHelper.attachToRecyclerView(viewDataBinding!!.rvOffers)
        // Auto-advances the offers slider every 3 seconds, wrapping back to the first offer; the
        // scroll runs on the main thread, and the timer ends with the view (onDestroyView)
        offersTimer = Timer()
        offersTimer!!.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    try {
                        // Example: with 4 offers and card 1 as the last fully visible one, the
                        // list scrolls to 2; once card 3 (itemCount - 1) is fully visible it
                        // scrolls back to 0. When no card is fully visible the position is -1, so
                        // it scrolls to 0.
                        if (offerLayoutManager!!.findLastCompletelyVisibleItemPosition() < offersAdapter!!.itemCount - 1) {
                            offerLayoutManager!!.smoothScrollToPosition(
                                viewDataBinding!!.rvOffers, RecyclerView.State(), offerLayoutManager!!
                                    .findLastCompletelyVisibleItemPosition() + 1
                            )
                        } else {
                            offerLayoutManager!!.smoothScrollToPosition(
                                viewDataBinding!!.rvOffers, RecyclerView.State(),
                                0
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, 0, 3000)
        // Uses the restaurant and postcode restored above; it runs again when a postcode search
        // completes.
        displayAddress()

    }

    /**
     * Both listeners sit on the activity's fragment manager and are tied to viewLifecycleOwner, so
     * they are removed when this view is destroyed and set up again with the next one.
     */
    private fun getFragmentResult(){
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "res_close", viewLifecycleOwner
        ) { requestKey, result ->
            if(result.getBoolean("shouldGoBack")){
                requireActivity().onBackPressed()
            }
        }

        // The item options screen reports an added item through "menu_item_add", which refreshes
        // the cart UI here.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "menu_item_add", viewLifecycleOwner
        ) { requestKey, result ->
            addItemCartDialogListener()
        }
    }

    /**
     * Routes a snippet click by its type. An order without order_type opens the receipt, an order
     * with one opens tracking, and the boolean passed along says whether its status is
     * "delivered".
     */
    private fun manageLastOrderClick(data: Any?){
        if(data is OrderHistory) {
            var intent = Intent(getActivity(), TransportActivity::class.java)
            if (isNullOrEmpty(data.order_type)){
                intent.putExtra("is_dinein", true)
                if (data.status.equals("delivered", ignoreCase = true)){
                    findNavController().navigate(HomeFragmentDirections.actionHomeToOrderOrderreceipt(data.id.toString(), true))
                }else{
                    findNavController().navigate(HomeFragmentDirections.actionHomeToOrderOrderreceipt(data.id.toString(), false))
                }
            }else{
                if (data.status.equals("delivered", ignoreCase = true)) {
                    findNavController().navigate(
                        HomeFragmentDirections.actionHomeToOrderTrackorder(
                            data.id.toString(),
                            true
                        )
                    )
                } else {
                    findNavController().navigate(
                        HomeFragmentDirections.actionHomeToOrderTrackorder(
                            data.id.toString(),
                            false
                        )
                    )
                }
            }
        }else if(data is String){
            // The snippet adapter reports "removed"; the last order is then requested again, and
            // its observer rebuilds the snippets.
            if (data.equals("removed", ignoreCase = true)) {
                Thread  {
                    fetchLastOrderDetails()
                }.start()
            }
        }else{
            // Any other data, such as the cart summary card, opens the cart, but only outside
            // dine-in mode.
            if (!Application.isDineInOpen) {
                openCheckout()
            }
        }
    }

    private fun openCheckout(){
        findNavController().navigate(HomeFragmentDirections.actionHomeToCart())
    }

    /**
     * Keeps the saved order restaurant in step with the cart. It is saved when the cart's
     * restaurant id matches this restaurant and deleted otherwise, with the database read done off
     * the main thread.
     */
    private fun addItemCartDialogListener(){
        Thread  {
            val restaurantId = Application.appDatabase!!.cartDao()!!.restaurantId
            if(!Application.isDineInOpen) {
                if (restaurantId == restaurant!!.id) {
                    myPreferences!!.saveOrderRestaurantDetail(restaurant)
                } else {
                    myPreferences!!.deleteOrderRestaurant()
                }
            }
        }.start()

        requireActivity()?.runOnUiThread {
            menuAdapter!!.notifyDataSetChanged()
            CommonFunctions.notifyCartCount(context)
            // Guests see the checkout bar and logged-in users see the mini snippet strip; only one
            // of the two is ever refreshed here.
            if (myPreferences!!.loggedInUserDetails == null) {

                updateCheckoutLayout()
            } else {
                updateMiniView()
            }
        }
    }

    /**
     * The resclose destination returns its choice through the "res_close" result that
     * getFragmentResult listens for.
     */
    fun showRestaurantIsClosed(message: String, shouldGoBack: Boolean){
        findNavController().navigate(HomeFragmentDirections.actionHomeToResclose(message, shouldGoBack))
    }

    fun menuItemClick(position: Int, data: Any) {
        if (data is Menu) {

            // Items with several prices or with add-ons go to the options screen, passed as JSON
            // together with the dine-in flag. Simple items are added straight to the cart, but
            // only outside dine-in mode.
            if (data.price_option.equals("multiple", true) || data.menu_addon.equals("yes", true)) {
                try {
                    if (activity != null) {
                        requireActivity().runOnUiThread {
                            findNavController().navigate(
                                HomeFragmentDirections.actionHomeToMenu(
                                    Gson().toJson(data),
                                    Application.isDineInOpen
                                )
                            )
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else {
                if(!Application.isDineInOpen) {
                    addItemToCart(data, position)
                }
            }

        } else if (data is String) {
            // "more" expands the allergy chips and any other string collapses them; setUpAdapters
            // then rebuilds the feed so the new allergies list is wrapped in a fresh Allergy row.
            if (data.equals("more", ignoreCase = true)) {
                setUpAllAllergies()
            } else {
                setUpLessAllergies()
            }
            setUpAdapters()
        }else if (data is Header) {
            if (data.addonId == 1) {
                startActivityForResult(
                    Intent(getActivity(), TransportActivity::class.java).putExtra(
                        "destination",
                        "search_menu"
                    )
                        .putExtra("name", restaurant!!.restaurant_name).putExtra("hideToolbar", true),
                    Constants.CODE_REFRESH
                )
            }
        }
    }

    /**
     * Adds one unit of a simple item using only its first variant; cart lines are matched by menu
     * id plus size. An item with no variants is neither inserted nor updated, but the restaurant
     * preference and UI are still refreshed.
     */
    fun addItemToCart(menuItem: Menu, position: Int) {
        Thread  {
            var menu_size: kotlin.String? = null
            var offerPrice = 0f
            if (menuItem.variants != null) {
                if (menuItem.variants!!.size > 0) {
                    menu_size = menuItem.variants!![0].sub_name
                    // The size is blank when the variant's sub_name equals the item name. For
                    // example, item "Cola" with variant "Cola" stores "", while variant "Large"
                    // stores "Large".
                    if (menuItem.menu_name.equals(menu_size, ignoreCase = true)) {
                        menu_size = ""
                    }
                    // The discount is a percentage of the first variant's original price. For
                    // example, price 10.0 with productPercentage 20 gives offerPrice 2.0, so the
                    // line is priced at 8.0.
                    offerPrice =
                        menuItem.variants!![0].orginal_price * menuItem.productPercentage / 100
                }
            }
            // When the item has no variants, menu_size is still null here.
            val cart = Application.appDatabase!!.cartDao()!!.getCartMenuItem(menuItem.id, menu_size)
            if (cart == null) {
                // A new line starts at quantity 1 with no add-on. With the example above, the
                // total is 1 * (8.0 + 0) = 8.0.
                val cartItem = CartItem()
                if (menuItem.variants != null) {
                    if (menuItem.variants!!.size > 0) {
                        val variant = menuItem.variants!![0]
                        cartItem.quantity = 1
                        cartItem.menu_price = variant.orginal_price - (offerPrice)
                        cartItem.menu_id = variant.menu_id
                        cartItem.id = variant.id
                        cartItem.menu_name = menuItem.menu_name
                        cartItem.menu_size =
                            if (menuItem.menu_name.equals(variant.sub_name, ignoreCase = true)) {
                                ""
                            } else {
                                variant.sub_name
                            }
                        cartItem.res_id = menuItem.restaurant_id
                        cartItem.menu_type = menuItem.menu_type
                        cartItem.addon_name = ""
                        cartItem.addon_price = 0f
                        cartItem.total =
                            (cartItem.quantity * (cartItem.menu_price + cartItem.addon_price))
                        Application.appDatabase!!.cartDao()!!.insertAll(cartItem)
                    }
                }
            } else {
                if (menuItem.variants != null) {
                    if (menuItem.variants!!.size > 0) {
                        val variant = menuItem.variants!![0]
                        // An existing line gains one unit and is repriced from the current variant
                        // and offer. For example, the third unit at 8.0 with a 1.5 add-on gives a
                        // total of 3 * (8.0 + 1.5) = 28.5.
                        cart.quantity = cart.quantity + 1
                        cart.menu_price = variant.orginal_price - (offerPrice)
                        cart.total = (cart.quantity * (cart.menu_price + cart.addon_price))
                        Application.appDatabase!!.cartDao()!!.update(cart)
                    }
                }

            }

            // Read after the write, so the saved order restaurant reflects the cart including the
            // item just added.
            if (Application.appDatabase!!.cartDao()!!.restaurantId == restaurant!!.id) {
                myPreferences!!.saveOrderRestaurantDetail(restaurant)
            } else {
                myPreferences!!.deleteOrderRestaurant()
            }

            // The fragment may have been detached while the database work ran; notifyItemChanged
            // refreshes only the tapped row, for example to show its new quantity.
            if (activity != null) {
                requireActivity()?.runOnUiThread {
                    menuAdapter!!.notifyItemChanged(position)
                    CommonFunctions.notifyCartCount(context)
                    if (myPreferences!!.loggedInUserDetails == null) {

                        updateCheckoutLayout()
                    } else {
                        updateMiniView()
                    }
                }

            }
        }.start()
    }

    /**
     * Called from onResume and from the push-notification receiver. Guests get the checkout bar.
     * Logged-in users get a last-order request, whose observer calls updateMiniView on both
     * success and error.
     */
    private fun checkAndUpdateCheckoutLayout() {
        CommonFunctions.notifyCartCount(context)
        if (myPreferences!!.loggedInUserDetails == null) {
            updateCheckoutLayout()
        } else {
            fetchLastOrderDetails()
        }
    }

    /**
     * Reads the cart summary off the main thread, from the dine-in or the normal cart depending on
     * Application.isDineInOpen, and posts the result to the UI. For example, 2 items totalling
     * 15.5 show the bar with "Total: " plus the currency symbol and the formatted 15.5.
     */
    fun updateCheckoutLayout() {
        Thread  {
            val cartSummary = if (Application.isDineInOpen){
                Application.appDatabase!!.dineinCartItemDao()!!.cartSummary!!
            }else{
                Application.appDatabase!!.cartDao()!!.cartSummary!!
            }

            activity?.runOnUiThread {
                if (cartSummary!!.items > 0) {
                    viewDataBinding!!.llCheckout.visibility = View.VISIBLE
                    viewDataBinding!!.tvTotal.text =
                        "Total: " + Application.currencySymbol + Application.format(cartSummary!!.total)
                } else {
                    viewDataBinding!!.llCheckout.visibility = View.GONE
                }
            }

        }.start()
    }

    /**
     * Rebuilds the snippet strip for logged-in users from a fresh cart summary plus lastOrderList,
     * and updates the cart badge on MainActivity to match.
     */
    fun updateMiniView() {
        if (myPreferences!!.loggedInUserDetails != null) {
            Thread  {
                val cartSummary = if (Application.isDineInOpen){
                    Application.appDatabase!!.dineinCartItemDao()!!.cartSummary!!
                }else{
                    Application.appDatabase!!.cartDao()!!.cartSummary!!
                }

                Log.e("Cart Summary::", Gson().toJson(cartSummary))

                val restaurantMiniSnippet = RestaurantMiniSnippet()
                // The snippets are gathered here and handed to the adapter's list on the main
                // thread. The cart snippet comes first and appears only when the total is above
                // zero. The last-order snippet follows it.
                val snippets = ArrayList<Any>()
                if (cartSummary != null && cartSummary!!.total > 0) {
                    restaurantMiniSnippet.items = cartSummary!!.items.toString()
                    restaurantMiniSnippet.total = cartSummary!!.total
                    snippets.add(restaurantMiniSnippet)
                }
                if(lastOrderList.size > 0){
                    snippets.addAll(lastOrderList)
                }
                // The screen may have been left while the cart was read
                if (activity != null) {
                    activity?.runOnUiThread {
                        snippetArrayList.clear()
                        snippetArrayList.addAll(snippets)
                        // The badge shows the item count only when the cart snippet was built,
                        // that is when the total is above zero; otherwise it is hidden.
                        if (!isNullOrEmpty(restaurantMiniSnippet.items)) {
                            MainActivity.tvCartItemsCountBadge!!.visibility = View.VISIBLE
                            MainActivity.tvCartItemsCountBadge!!.text = restaurantMiniSnippet.items
                        } else {
                            MainActivity.tvCartItemsCountBadge!!.visibility = View.GONE
                        }

                        if (snippetArrayList.size > 0) {
                            viewDataBinding!!.llMiniSnippet.visibility = View.VISIBLE
                        } else {
                            viewDataBinding!!.llMiniSnippet.visibility = View.GONE
                        }
                        // The strip is shown only when it has at least one card, so an empty cart
                        // with no qualifying last order hides it.
                        snippetAdapter!!.notifyDataSetChanged()

                    }

                }
            }.start()
        } else {
            // For logged-out users the list is cleared and the strip hidden, without a worker
            // thread.
            snippetArrayList.clear()
            viewDataBinding!!.llMiniSnippet.visibility = View.GONE
        }
    }

    /**
     * Requests the latest order for the saved restaurant and logged-in user, sending "" for either
     * id that is missing; lvGetLastOrder receives the result.
     */
    private fun fetchLastOrderDetails() {
        homeViewModel.executeLastOrderDetail(
            "1",
            if (myPreferences!!.currentRestaurantDetail != null) myPreferences!!.currentRestaurantDetail!!.id.toString() else "",
            if (myPreferences!!.loggedInUserDetails != null) myPreferences!!.loggedInUserDetails!!.id.toString() else "",
        )
    }

    private fun setListeners() {
        viewDataBinding!!.rvMenu.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The category strip follows the first fully visible menu row. A header selects
                // its own chip. A menu row looks for its chip by building a Category from the
                // menu's category id and passing it to indexOf. A value of -1 means no row is
                // fully visible, so nothing changes.
                val firstItemVisible =
                    menuLayoutManager!!.findFirstCompletelyVisibleItemPosition()
                // Counts partly visible rows as well; it drives only the collapsed or expanded
                // header below, while the chip sync uses the fully visible row.
                val firstVisibleItem = menuLayoutManager!!.findFirstVisibleItemPosition()
                if (firstItemVisible != -1) {
                    if (feed[firstItemVisible] is Category) {
                        val data: Category = feed[firstItemVisible] as Category
                        val index: Int = categories.indexOf(data)
                        if (index != -1) {
                            categoryAdapter!!.setCategory(categories[index].category_id)
                            viewDataBinding!!.rvMenuCategory.smoothScrollToPosition(index)
                        }
                    } else if (feed[firstItemVisible] is Menu) {
                        val data = (feed[firstItemVisible] as Menu).category_id
                        val category = Category("", data)
                        val index: Int = categories.indexOf(category)
                        if (index != -1) {
                            categoryAdapter!!.setCategory(categories[index].category_id)
                            viewDataBinding!!.rvMenuCategory.smoothScrollToPosition(index)
                        }
                    }
                }

                // Positions 0 and 1 are the allergy row and caution row (or a first header), so
                // the compact toolbar takes over once the list scrolls past them.
                if (firstVisibleItem > 1) {
                    hideDefaultUI()
                } else {
                    showDefaultUI()
                }

                categoryAdapter!!.setDineInCategory(0)

            }
        })

        // Returns false, so the field still handles every key normally. Back triggers the
        // activity's back press, and Enter searches the typed text and hides the keyboard, or
        // shows a toast when the field is empty.
        viewDataBinding!!.etPostcode.setOnKeyListener { v, keyCode, event ->
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                requireActivity().onBackPressed()
            } else if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString())) {
                    postcodeSearch(viewDataBinding!!.etPostcode.text.toString())
                    CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etPostcode)
                } else {
                    showToast("Please enter postcode", requireActivity())
                }
            }
            false
        }

        // The clear icon follows the text: hidden when the trimmed text is empty, shown otherwise.
        viewDataBinding!!.etPostcode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    viewDataBinding!!.ivClosePostcode.visibility = View.GONE
                } else {
                    viewDataBinding!!.ivClosePostcode.visibility = View.VISIBLE
                }
            }
        })

        viewDataBinding!!.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The search runs first, so that an empty text then restores the whole feed
                // (allergy and caution rows included)
                searchMenu()
                if (s.toString().trim { it <= ' ' }.isEmpty()) {
                    filtered!!.clear()
                    filtered!!.addAll(feed!!)
                    viewDataBinding!!.ivCloseMenu.visibility = View.GONE
                    viewDataBinding!!.ivSearchMenu.visibility = View.VISIBLE
                    menuAdapter!!.notifyDataSetChanged()
                } else {
                    viewDataBinding!!.ivCloseMenu.visibility = View.VISIBLE
                    viewDataBinding!!.ivSearchMenu.visibility = View.GONE
                }
            }
        })

        viewDataBinding!!.rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            viewDataBinding!!.rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = viewDataBinding!!.rootView.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - r.bottom
            // Example: a screen 2000 px tall with r.bottom at 1200 gives keypadHeight 800, which
            // is above the 300 px threshold, so the keyboard counts as open.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                if (!isKeyboardShowing) {
                    isKeyboardShowing = true
                    viewDataBinding!!.llOffers.setVisibility(View.GONE)
                }
            } else {
                // keyboard is closed
                if (isKeyboardShowing) {
                    isKeyboardShowing = false
                    if (offers.size > 0)
                        viewDataBinding!!.llOffers.setVisibility(View.VISIBLE)
                }
            }
        }

    }

    /**
     * Compact header used once the menu is scrolled: the restaurant title and share icon replace
     * the logo, greeting and dine-in bar.
     */
    fun hideDefaultUI() {
        viewDataBinding!!.ivRestaurant.visibility = View.GONE
        viewDataBinding!!.tvUserName.visibility = View.GONE
        viewDataBinding!!.tvRestaurant.visibility = View.VISIBLE
        viewDataBinding!!.ivSearchTop.visibility = View.GONE
        viewDataBinding!!.ivShare.visibility = View.VISIBLE
        viewDataBinding!!.llDineIn.visibility = View.GONE
    }

    /**
     * Expanded header. The dine-in bar shows only outside dine-in mode and when the loaded
     * restaurant offers dine_in, so restaurant must be set by the time the list scrolls.
     */
    fun showDefaultUI() {
        viewDataBinding!!.ivRestaurant.visibility = View.VISIBLE
        viewDataBinding!!.tvRestaurant.visibility = View.GONE
        viewDataBinding!!.tvUserName.visibility = View.VISIBLE
        viewDataBinding!!.ivSearchTop.visibility = View.GONE
        viewDataBinding!!.ivShare.visibility = View.GONE
        if (!Application.isDineInOpen && restaurant!!.dine_in ) {
            viewDataBinding!!.llDineIn.visibility = View.VISIBLE
        }else {
            viewDataBinding!!.llDineIn.visibility = View.GONE
        }

    }

    override fun ivSearchPostcode() {
        // All whitespace is removed before validation. For example, " AB1 2CD " becomes "AB12CD"
        // and is searched, while "A1" has length 2 and is rejected with a toast.
        if (!isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })) {
            if (viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }.length < 3){
                showToast("Please valid postcode", requireActivity())
            } else {
                postcodeSearch(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })
            }
        } else {
            showToast("Please enter postcode", requireActivity())
        }
    }

    override fun ivCloseSearchMenu() {
        // Clearing the text fires the search watcher, which restores the full feed, so this needs
        // no adapter work of its own.
        viewDataBinding!!.etSearch.setText(null)
        viewDataBinding!!.ivCloseMenu.visibility = View.GONE
        viewDataBinding!!.ivSearchMenu.visibility = View.VISIBLE
    }

    override fun reservationClick() {

    }

    /**
     * Opens the scanner only when camera permission is already granted. Otherwise
     * checkCameraPermission asks for it, and onRequestPermissionsResult navigates once it is
     * granted. Any exception here is ignored.
     */
    override fun llDineinClick() {

        try {
            if(checkCameraPermission()){
                findNavController().navigate(HomeFragmentDirections.actionHomeToDineinScan())
            }
        }catch (e : Exception){

        }
    }

    override fun ivCloseSearchPostcode() {
        viewDataBinding!!.etPostcode.setText(null)
        viewDataBinding!!.ivClosePostcode.visibility = View.GONE
    }

    /**
     * Rebuilds filtered as a case-insensitive substring match of the trimmed query on menu_name.
     * Matching featured items come first under a Recommended header, then each category that has
     * matches, followed by its matches. Allergy rows are never part of a search result.
     */
    private fun searchMenu() {
        filtered!!.clear()
        val searchFeatured = ArrayList<Menu>()
        val searched = ArrayList<Menu>()
        // Example: query "ch" with featured [Chips], Starters [Chips, Soup] and Mains [Chicken]
        // gives [Recommended, Chips, Starters, Chips, Mains, Chicken].
        for (item in suggested) {
            if (item.menu_name!!.toLowerCase().contains(
                    viewDataBinding!!.etSearch.text.toString().trim { it <= ' ' }.lowercase())
            ) {
                searchFeatured.add(item)
            }
        }
        if (searchFeatured.size > 0) {
            filtered!!.add(Category("Recommended", 0))
            filtered!!.addAll(searchFeatured)
        }
        try {
            if (menucategoryArrayList.size > 0) {
                for (category in menucategoryArrayList!!) {
                    val sutabelMenuList = ArrayList<Menu>()
                    for (item in category.menuNew!!) {
                        if (item.menu_name!!.toLowerCase()
                                .contains(viewDataBinding!!.etSearch.text.toString().trim { it <= ' ' }.lowercase())
                        ) {
                            sutabelMenuList.add(item)
                        }
                    }
                    // searched holds the items of the last category that matched, and it is
                    // cleared only when another category matches. The no-data view therefore
                    // appears only while no category has matched so far, and Recommended matches
                    // alone do not count.
                    if (sutabelMenuList.size > 0) {
                        filtered!!.add(category)
                        filtered!!.addAll(sutabelMenuList)
                        searched.clear()
                        searched.addAll(sutabelMenuList)
                        viewDataBinding!!.llNoData.visibility = View.GONE
                        viewDataBinding!!.llMainData.visibility = View.VISIBLE
                        startScroll()
                    }
                    if (searched.size == 0) {
                        viewDataBinding!!.llNoData.visibility = View.VISIBLE
                        viewDataBinding!!.llMainData.visibility = View.GONE
                        stopScroll()
                    }
                }
            }
            // The notify is posted to the UI thread; any exception while matching, such as a
            // category with null menuNew, is logged and leaves filtered partly built.
            requireActivity()?.runOnUiThread { menuAdapter!!.notifyDataSetChanged() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks the object up in feed rather than filtered, and falls back to the top when it is not
     * found. Example: with feed [Allergy, Caution, Recommended, 3 items, Starters, ...], Starters
     * sits at 6. The app bar is collapsed first so the header lands below the pinned chip strip.
     */
    private fun scrollToCategory(data: Any?) {
        var position: Int = feed.indexOf(data)
        if (position != -1) {
            menuSmoothScroller!!.targetPosition = position
        } else {
            menuSmoothScroller!!.targetPosition = 0
        }
        viewDataBinding!!.filterAppbar.setExpanded(false, true)
        menuLayoutManager!!.startSmoothScroll(menuSmoothScroller)
    }

    /**
     * Wires the load chain. The restaurant detail success starts the menu request, the menu
     * success starts the offers request, and the offers and last-order results update their own
     * parts of the UI.
     */
    override fun setupObserver() {
        homeViewModel.lvGetRestaurantDetail.observe(this) { resource ->
            when (resource!!.status) {
                // The loading view shown here is hidden later by the menu observer, by an error,
                // or by displayAddress once a postcode is present.
                Status.LOADING -> viewDataBinding!!.llLoading.visibility = View.VISIBLE
                Status.SUCCESS -> {
                    Log.e("Restaurant Responce:::", Gson().toJson(resource.data))
                    // The restaurant is saved in preferences, this fragment and Application before
                    // the menu request, so the menu observer below can read restaurant.
                    myPreferences!!.saveCurrentRestaurant(resource.data!!)
                    restaurant = resource.data
                    Application.openedRestaurantDetails = resource.data
                    fetchCategoryAndMenus()
                }
                Status.ERROR -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                }
            }
        }

        homeViewModel.lvGetRestaurantMenu.observe(this, EventObserver { resource ->
            when (resource.status) {

                Status.SUCCESS -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    if (restaurant != null) {
                        // The response categories are appended to restaurant_menus rather than
                        // replacing them, and the app bar is made collapsible again after any
                        // earlier error.
                        restaurant!!.restaurant_menus.addAll(resource.data!!)
                        startScroll()
                        try {
                            // Allergy chips are built and collapsed before setUpAdapters wraps
                            // them. restaurant_menu is filled before fetchOffers, so item names
                            // can be resolved when the offers arrive.
                            initlizeAlergies()
                            setUpLessAllergies()
                            menuAdapter!!.showMenuImage = (restaurant!!.image_type.equals(
                                    "yes",
                                    ignoreCase = true
                                ))
                            restaurant_menu.clear()

                            for (category in restaurant!!.restaurant_menus) {
                                for (menu in category.menu!!) {
                                    restaurant_menu.add(menu)
                                }
                            }

                            fetchOffers(restaurant!!.id)

                            updateViews()
                            setUpAdapters()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Log.e("Menu Responce::", Gson().toJson(resource.data))

                }

                // With no menu, the no-data view replaces the content and the app bar is locked
                // open by stopScroll.
                Status.ERROR -> {
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    Log.e("Menu Error:::", resource.message.toString())
                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                    stopScroll()
                    viewDataBinding!!.llMainData.visibility = View.GONE
                }
            }
        })

        homeViewModel.lvGetAllOffer.observe(this) { resource ->
            when (resource!!.status) {
                Status.SUCCESS -> {
                    allOffers = resource.data!!
                    // Offer cards need restaurant and the flat menu, both set before this request
                    // was made in the menu observer.
                    setUpOffers()
                }
            }
        }

        homeViewModel.lvGetLastOrder.observe(this, EventObserver { resource ->
                when (resource!!.status) {
                    Status.SUCCESS -> {
                        try {
                            if (resource.data != null) {
                                try {
                                    // When the newest order's id equals the stored lastOrderId,
                                    // the cart table and saved order restaurant are cleared on a
                                    // worker thread and the stored id is dropped, so this runs
                                    // once per id.
                                    if (toNonNullString(myPreferences!!.lastOrderId) != "" && resource!!.data!!.get(
                                            0
                                        ).id.toString() == myPreferences!!.lastOrderId
                                    ) {
                                        Thread  {
                                            myPreferences!!.deleteOrderRestaurant()
                                            Application.appDatabase!!.cartDao()!!.nukeTable()
                                        }.start()
                                        myPreferences!!.clearLastOrderID()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                // The newest order becomes the snippet only if its status is set,
                                // is not "failed" and it has no reviews yet; otherwise
                                // lastOrderList keeps its earlier entry.
                                if (resource.data!![0].status != null) {
                                    if (!resource.data!![0].status.equals(
                                            "failed",
                                            ignoreCase = true
                                        )
                                    ) {
                                        if (resource.data!![0].reviews == null) {
                                            lastOrderList.clear()
                                            lastOrderList.add(resource.data!![0])
                                        }
                                    }
                                }
                            }


                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Both success and error rebuild the snippets, so the cart card stays
                        // current even when the order request fails.
                        updateMiniView()
                    }
                    Status.ERROR -> {
                        updateMiniView()
                    }
                }
            })

        homeViewModel.lvGetPostcode.observe(this) { resource ->
            when (resource!!.status) {
                Status.LOADING -> requireActivity().runOnUiThread(Runnable {
                })
                Status.SUCCESS -> {
                    viewDataBinding?.let { CommonFunctions.hideKeyboard(requireActivity(), it.etPostcode) }
                    // A response with an empty post_code counts as invalid: the dialog is shown
                    // and the field cleared. A valid one is kept and saved. displayAddress runs in
                    // both cases.
                    if (toNonNullString(resource.data!!.post_code) != "") {
                        currentPostcode = resource.data
                        myPreferences!!.saveCurrentPostcode(resource.data)
                    } else {
                        showInvalidPostcodeDialog()
                        viewDataBinding!!.etPostcode.setText(null)
                    }
                    displayAddress()
                }
                Status.ERROR -> requireActivity().runOnUiThread(Runnable {
                    showInvalidPostcodeDialog()
                })
            }
        }
    }

    /**
     * The window background is made transparent so the inflated layout's own background shows. The
     * dialog cannot be cancelled and closes only through the confirm view.
     */
    private fun showInvalidPostcodeDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_postcode_confirmation, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tvInfo)
        val tvConfirm = dialogView.findViewById<View>(R.id.tvConfirm)
        tvTitle.text = "Invalid Postcode"
        tvInfo.text = "Please enter valid postcode"
        tvConfirm.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setView(dialogView)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * This method is used to display address
     */
    private fun displayAddress() {
        if (restaurant != null) {
            // The address bar appears only for delivery restaurants, and not for a user who
            // skipped the postcode step and has none. If there is no current postcode, the
            // postcode entry is shown instead, and back navigation is disabled until one is chosen.
            if (restaurant!!.restaurant_delivery.equals("yes", ignoreCase = true) && (myPreferences!!.currentPostcode != null || !myPreferences!!.isPostcodeSkipped)) {
                // The back arrow is disabled so the user cannot leave the postcode entry until a
                // postcode has been set.
                if (currentPostcode == null) {
                    viewDataBinding!!.llFilter.visibility = View.GONE
                    viewDataBinding!!.llLocation.visibility = View.GONE
                    viewDataBinding!!.llPostcode.visibility = View.VISIBLE
                    viewDataBinding!!.etPostcode.requestFocus()
                    viewDataBinding!!.ivBackArrow.isEnabled = false
                } else {
                    viewDataBinding!!.ivBackArrow.isEnabled = true
                    viewDataBinding!!.llLocation.visibility = View.VISIBLE
                    viewDataBinding!!.llPostcode.visibility = View.GONE
                    viewDataBinding!!.llFilter.visibility = View.VISIBLE
                    viewDataBinding!!.animationPostcode.visibility = View.GONE
                    viewDataBinding!!.llLoading.visibility = View.GONE
                    viewDataBinding!!.llData.visibility = View.VISIBLE
                    // Refreshes the snippets now that the main content is visible again.
                    updateMiniView()
                    if (offers.size > 0) {
                        viewDataBinding!!.llOffers.visibility = View.VISIBLE
                    }else{
                        viewDataBinding!!.llOffers.visibility = View.GONE
                    }
                    // Street and town are each followed by a comma when present. For example,
                    // street "High St", town "Leeds" and code "LS1" give "High St,Leeds,LS1", and
                    // only "LS1" when both are empty.
                    val address = StringBuilder()
                    if (!isNullOrEmpty(currentPostcode!!.street)) address.append(
                        currentPostcode!!.street
                    ).append(",")
                    if (!isNullOrEmpty(currentPostcode!!.post_town)) address.append(
                        currentPostcode!!.post_town
                    ).append(
                        ","
                    )
                    viewDataBinding!!.tvLocation.text = address.toString() + currentPostcode!!.post_code
                    // Selecting the TextView lets a marquee ellipsize scroll a long address.
                    viewDataBinding!!.tvLocation.isSelected = true
                }
            } else {
                viewDataBinding!!.llLocation.visibility = View.GONE
            }
        }
    }

    private fun fetchOffers(id: Int) {
        homeViewModel.executeGetAllOffer(id.toString())
    }

    /**
     * Shows every chip, and adds the "Less" toggle when there are more than 8. For example, 10
     * chips give 11 entries.
     */
    private fun setUpAllAllergies() {
        allergies.clear()
        allergies.addAll(mainAllergyItems)
        if (allergies.size > 8) {
            allergies.add(AllergyItem("Less", -1))
        }
    }

    /**
     * Collapses to the first 6 chips plus "More" when there are more than 7. For example, 10 chips
     * give 7 entries, while 7 or fewer are shown in full. subList(0, 6) covers indexes 0 to 5, and
     * it is copied into a new list that replaces the allergies reference.
     */
    private fun setUpLessAllergies() {
        allergies.clear()
        if (mainAllergyItems.size > 7) {
            allergies = ArrayList(mainAllergyItems.subList(0, 6))
            allergies.add(AllergyItem("More", -1))
        } else {
            allergies.addAll(mainAllergyItems)
        }
    }

    /**
     * Builds the chips by testing fixed names one by one, so they always appear in this order
     * whatever the order in restaurant.allergies. The source name "Sulphites" is shown with the
     * label "Sulphite".
     */
    private fun initlizeAlergies() {
        allergies.clear()
        mainAllergyItems.clear()
        if (restaurant != null) {
            if (restaurant!!.allergies != null) {
                if (restaurant!!.allergies!!.contains("Halal")) {
                    mainAllergyItems.add(AllergyItem("Halal", R.drawable.allergy_halal))
                }
                if (restaurant!!.allergies!!.contains("Vegan")) {
                    mainAllergyItems.add(AllergyItem("Vegan", R.drawable.allergy_vegan))
                }
                if (restaurant!!.allergies!!.contains("Vegetarian")) {
                    mainAllergyItems.add(AllergyItem("Vegetarian", R.drawable.allergy_vegetarian))
                }

                if (restaurant!!.allergies!!.contains("Nuts")) {
                    mainAllergyItems.add(AllergyItem("Nuts", R.drawable.allergy_nuts))
                }
                if (restaurant!!.allergies!!.contains("Gluten")) {
                    mainAllergyItems.add(AllergyItem("Gluten", R.drawable.allergy_gluten))
                }
                if (restaurant!!.allergies!!.contains("Dairy")) {
                    mainAllergyItems.add(AllergyItem("Dairy", R.drawable.allergy_milk))
                }
                if (restaurant!!.allergies!!.contains("Crustaceans")) {
                    mainAllergyItems.add(AllergyItem("Crustaceans", R.drawable.allergy_crab))
                }
                if (restaurant!!.allergies!!.contains("Molluscs")) {
                    mainAllergyItems.add(AllergyItem("Molluscs", R.drawable.allergy_shell))
                }
                if (restaurant!!.allergies!!.contains("Fish")) {
                    mainAllergyItems.add(AllergyItem("Fish", R.drawable.allergy_fish))
                }
                if (restaurant!!.allergies!!.contains("Sulphur dioxide")) {
                    mainAllergyItems.add(AllergyItem("Sulphur dioxide", R.drawable.allergy_so2))
                }
                if (restaurant!!.allergies!!.contains("Eggs")) {
                    mainAllergyItems.add(AllergyItem("Eggs", R.drawable.allergy_eggs))
                }
                if (restaurant!!.allergies!!.contains("Sulphites")) {
                    mainAllergyItems.add(AllergyItem("Sulphite", R.drawable.allergy_sulphite))
                }
            }
        }
    }

    /**
     * Sets the dine-in bar and the reservation icon from the loaded restaurant. The dine-in bar
     * appears only when the restaurant has dine_in and dine-in mode is not already open, and the
     * reservation icon needs restaurant_booktable "yes".
     */
    private fun updateViews() {

        viewDataBinding!!.ivReservation.visibility = View.VISIBLE
        if (restaurant != null) {
            if  (restaurant!!.dine_in)  {
                if(!Application.isDineInOpen)
                    viewDataBinding!!.llDineIn.visibility = View.VISIBLE
                else
                    viewDataBinding!!.llDineIn.visibility = View.GONE
            } else {
                viewDataBinding!!.llDineIn.visibility = View.GONE
            }

            if (restaurant!!.restaurant_booktable.equals("yes", ignoreCase = true)) {
                viewDataBinding!!.ivReservation.visibility = View.VISIBLE
            } else {
                viewDataBinding!!.ivReservation.visibility = View.GONE
            }

        } else {
            viewDataBinding!!.llDineIn.visibility = View.GONE
            viewDataBinding!!.ivReservation.visibility = View.GONE
        }
    }

    /**
     * Rebuilds feed, categories, suggested and menucategoryArrayList from scratch, then copies
     * feed into filtered. It therefore needs the current allergies list and restaurant_menus to be
     * in place first.
     */
    private fun setUpAdapters() {
        feed.clear()
        categories.clear()
        suggested.clear()
        menucategoryArrayList!!.clear()

        var allergy = Allergy(allergies)
        // The Allergy row is always at position 0, even with no chips, and the caution row follows
        // only when there are chips.
        feed.add(allergy)

        if (allergies.size > 0) {
            feed.add(AllergyCaution("Please contact the restaurant directly if you require further information about allergens",R.drawable.ic_outline_info_24))
        }

        if(Application.isDineInOpen) {
            for (menu in dinein_restaurant_menu) {
                if (menu.featured.equals("yes", ignoreCase = true)) {
                    // These Menu objects are the same ones listed under their own categories, so
                    // the category_id of 0 also applies there, and the scroll listener maps such
                    // an item to the Recommended chip wherever it appears.
                    menu.category_id = 0
                    suggested.add(menu)
                }
            }
        }else{
            for (menu in restaurant_menu) {
                if (menu.featured.equals("yes", ignoreCase = true)) {
                    menu.category_id = 0
                    suggested.add(menu)
                }
            }
        }

        // The Recommended header in feed and its chip are separate Category objects, both with id
        // 0.
        if (suggested.size > 0) {
            feed.add(Category("Recommended", 0))
            feed.addAll(suggested)
            val category = Category()
            category.category_name = ("Recommended")
            category.category_id = (0)
            categories.add(category)
        }
        try {
            // Categories follow the server order. Each gets one Category object that serves as the
            // chip, the feed header and the search entry, with menuNew pointing at its item list.
            if (restaurant!!.restaurant_menus.size > 0) {
                for (i in restaurant!!.restaurant_menus.indices) {
                    val category = Category()
                    category.category_name = restaurant!!.restaurant_menus[i].category_name
                    category.category_id = restaurant!!.restaurant_menus[i].id
                    categories.add(category)
                    feed.add(category)
                    if (restaurant!!.restaurant_menus[i].menu != null) {
                        feed.addAll(restaurant!!.restaurant_menus[i].menu!!)
                    }
                    category.menuNew = restaurant!!.restaurant_menus[i].menu
                    menucategoryArrayList.add(category)
                }
                categoryAdapter!!.notifyDataSetChanged()
                menuAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // filtered is reset to the full feed, so any search text still in the field no longer
            // matches what is shown until the next keystroke.
            filtered!!.clear()
            filtered!!.addAll(feed!!)
            menuAdapter!!.notifyDataSetChanged()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the offer cards in a fixed order: loyalty, referral, then the day offers, day
     * product offers, day price offers, date-range offers, product offers and price offers. Any
     * exception ends the method, and the catch only logs it.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setUpOffers() {
        try {

            offers.clear()

            val dayFormat = SimpleDateFormat("EEEE")
            val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            val dayOfWeek = dayFormat.format(Date()) // day of the week
            var todayDate: Date? = null
            try {
                // Formatting and then parsing drops the time of day, so the date-range checks
                // below compare whole days.
                todayDate = dateFormat.parse(dateFormat.format(Date()))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // reward_option "yes" adds the loyalty card.
            if (restaurant!!.reward_option.equals("yes", ignoreCase = true)) {
                offers.add(
                    OfferSimplify(
                        "Earn loyalty points",
                        "Earn loyalty points on your order"
                    )
                )
            }

            if (myPreferences!!.referral != null) {
                if (myPreferences!!.referral?.referral_option.equals("yes", ignoreCase = true)) {
                    // The invite amount is placed into the text with String.format. For example,
                    // an invite_amount of 50 gives "Receive 50 reward points when you recommend a
                    // friend...".
                    offers.add(
                        OfferSimplify(
                            "Recommend a friend",
                            java.lang.String.format(
                                "Receive %s reward points when you recommend a friend and they place an order with us",
                                myPreferences!!.referral?.invite_amount
                            )
                        )
                    )
                }
            }

            // With reward_option "no", only the referral card can exist. The adapter is notified
            // and the method returns without changing llOffers visibility.
            if (restaurant!!.reward_option.equals("no", ignoreCase = true)) {
                offersAdapter!!.notifyDataSetChanged()
                return
            }

            // Builds a card for each entry in turn while the entry is for today's weekday and has
            // status false; the first entry that fails either test stops the loop, so later
            // entries are not checked.
            if (allOffers!!.day_offers != null) {
                for (day_offer in allOffers!!.day_offers!!) {
                    if (dayOfWeek.equals(day_offer.day, ignoreCase = true) && !day_offer.status) {
                        val message = StringBuilder()
                        val condition = StringBuilder()
                        message.append("Earn ")
                        // Type "1" is a percentage and any other type is a flat amount. For
                        // example, 10 gives "Earn 10% OFF on your next purchase", or "Earn Flat "
                        // followed by the currency symbol and 10.
                        if (day_offer.day_offer_type.equals("1", ignoreCase = true)) {
                            message.append(day_offer.offer_amount).append("%")
                        } else {
                            message.append("Flat ").append(Application.currencySymbol)
                                .append(day_offer.offer_amount)
                        }
                        message.append(" OFF on your next purchase")
                        condition.append("Offer applicable on minimum purchase of ")
                        condition.append(Application.currencySymbol).append(Application.format(day_offer.purchase_price.toFloat()))
                        // Each enabled order type appends its own " and ... orders" clause, so an
                        // offer for both delivery and pickup lists both.
                        if(day_offer.delivery_type)
                            condition.append(" and delivery orders");
                        if(day_offer.pickup_type)
                            condition.append(" and pickup orders");
                        if(day_offer.dinein_type)
                            condition.append(" and dine-in orders");

                        val offerSimplify = OfferSimplify(message.toString(), condition.toString())
                        offers.add(offerSimplify)
                    } else {
                        break
                    }
                }
            }

            // Follows the same weekday and status rule as the day offers. The free item and the
            // required item are named through findMenuItemById, which searches the flat menu list.
            if (allOffers!!.day_product_offers != null) {
                for (day_product_offer in allOffers!!.day_product_offers!!) {
                    if (dayOfWeek.equals(
                            day_product_offer.day_product,
                            ignoreCase = true
                        ) && !day_product_offer.status
                    ) {
                        val message = StringBuilder()
                        val condition = StringBuilder()
                        message.append("Get ").append(day_product_offer.offer_qty)
                            .append(" FREE ")
                            .append(findMenuItemById(day_product_offer.offer_id)?.menu_name)
                        condition.append("Offer applicable on minimum purchase of ")
                        condition.append(day_product_offer.product_qty).append(" ")
                            .append(findMenuItemById(day_product_offer.menu_id)?.menu_name)

                        if(day_product_offer.delivery_type)
                            condition.append(" and delivery orders");
                        if(day_product_offer.pickup_type)
                            condition.append(" and pickup orders");
                        if(day_product_offer.dinein_type)
                            condition.append(" and dine-in orders");

                        val offerSimplify = OfferSimplify(message.toString(), condition.toString())
                        offers.add(offerSimplify)
                    } else {
                        break
                    }
                }
            }

            if (allOffers!!.day_price_offers != null) {
                for (day_price_offer in allOffers!!.day_price_offers!!) {
                    if (dayOfWeek.equals(
                            day_price_offer.day,
                            ignoreCase = true
                        ) && !day_price_offer.status
                    ) {
                        val message = StringBuilder()
                        val condition = StringBuilder()
                        // The free item is looked up with !!, so an offer_id missing from the
                        // current menu throws, and the outer catch then ends the method with no
                        // further cards.
                        message.append("Get ").append(day_price_offer.offer_qty)
                            .append(" FREE ").append(
                                findMenuItemById(
                                    day_price_offer.offer_id
                                )!!.menu_name
                            )
                        condition.append("Offer applicable on minimum purchase of ")
                        condition.append(Application.currencySymbol).append(Application.format(day_price_offer.purchase_price.toFloat()))

                        if(day_price_offer.delivery_type)
                            condition.append(" and delivery orders");
                        if(day_price_offer.pickup_type)
                            condition.append(" and pickup orders");
                        if(day_price_offer.dinein_type)
                            condition.append(" and dine-in orders");
                        val offerSimplify = OfferSimplify(message.toString(), condition.toString())
                        offers.add(offerSimplify)
                    } else {
                        break
                    }
                }
            }

            // Dates are parsed as yyyy-MM-dd. The first offer whose range does not include today
            // stops the loop, while an unparseable date is only logged and the card is still
            // built.
            if (allOffers!!.offers != null) {
                for (offer in allOffers!!.offers!!) {
                    var offerFromDate: Date? = null
                    var offerToDate: Date? = null
                    try {
                        offerFromDate = dateFormat.parse(offer.offer_from)
                        offerToDate = dateFormat.parse(offer.offer_to)
                        if (todayDate!!.after(offerToDate)) {
                            break
                        }
                        if (todayDate.before(offerFromDate)) {
                            break
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    val message = StringBuilder()
                    val condition = StringBuilder()
                    // The first-user card needs both the offer's first_user "y" and a logged-in
                    // user whose first_user is "yes"; one offer can produce both this card and the
                    // normal card.
                    if (offer.first_user.equals("y", ignoreCase = true) && myPreferences!!.loggedInUserDetails != null && myPreferences!!.loggedInUserDetails!!.first_user.equals(
                            "yes",
                            ignoreCase = true
                        )
                    ) {
                        message.append("Get ")
                            .append(DecimalFormat("#.##").format(offer.free_percentage))
                            .append("%").append(" OFF ").append(" on your next purchase")
                        condition.append("Offer applicable on minimum purchase of ")
                            .append(Application.currencySymbol)
                            .append(Application.format(offer.free_price.toFloat()))

                        if(offer.delivery_type)
                            condition.append(" and delivery orders");
                        if(offer.pickup_type)
                            condition.append(" and pickup orders");
                        if(offer.dinein_type)
                            condition.append(" and dine-in orders");

                        condition.append(" and for first user only")
                        condition.append(" and Valid till ")
                            .append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"))
                        val offerSimplify =
                            OfferSimplify(message.toString(), condition.toString())
                        offers.add(offerSimplify)
                    }

                    if (offer.normal.equals("y", ignoreCase = true)) {
                        // The normal card starts afresh, not after the first-user card's text
                        message.clear()
                        condition.clear()
                        message.append("Get ")
                            .append(DecimalFormat("#.##").format(offer.normal_percentage))
                            .append("%").append(" OFF ").append(" on your next purchase")
                        condition.append("Offer applicable on minimum purchase of ")
                            .append(Application.currencySymbol)
                            .append(Application.format(offer.normal_price.toFloat()))

                        if(offer.delivery_type)
                            condition.append(" and delivery orders");
                        if(offer.pickup_type)
                            condition.append(" and pickup orders");
                        if(offer.dinein_type)
                            condition.append(" and dine-in orders");

                        condition.append(" and Valid till ")
                            .append(CommonFunctions.formatDate(offer.offer_to, "dd-MM-yyyy"))

                        val offerSimplify =
                            OfferSimplify(message.toString(), condition.toString())
                        offers.add(offerSimplify)
                    }
                }
            }

            if (allOffers!!.product_offers != null) {
                for (product_offer in allOffers!!.product_offers!!) {
                    var offerFromDate: Date? = null
                    var offerToDate: Date? = null
                    try {
                        offerFromDate = dateFormat.parse(product_offer.offer_from)
                        offerToDate = dateFormat.parse(product_offer.offer_to)
                        if (todayDate!!.after(offerToDate)) {
                            break
                        }
                        if (todayDate.before(offerFromDate)) {
                            break
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // Unlike the day offers, here status must be true to go on, and the first
                    // inactive entry stops the loop.
                    if(!product_offer.status)
                        break
                    val message = StringBuilder()
                    val condition = StringBuilder()
                    message.append("Get ").append(product_offer.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(product_offer.offer_id)?.menu_name)
                    condition.append("Offer applicable on minimum purchase of ")
                    condition.append(product_offer.product_qty).append(" ")
                        .append(findMenuItemById(product_offer.menu_id)?.menu_name)

                    if(product_offer.delivery_type)
                        condition.append(" and delivery orders");
                    if(product_offer.pickup_type)
                        condition.append(" and pickup orders");
                    if(product_offer.dinein_type)
                        condition.append(" and dine-in orders");

                    val offerSimplify = OfferSimplify(message.toString(), condition.toString())
                    offers.add(offerSimplify)
                }
            }

            if (allOffers!!.price_offers != null) {
                for (price_offer in allOffers!!.price_offers!!) {
                    var offerFromDate: Date? = null
                    var offerToDate: Date? = null
                    try {
                        offerFromDate = dateFormat.parse(price_offer.offer_from)
                        offerToDate = dateFormat.parse(price_offer.offer_to)
                        if (todayDate!!.after(offerToDate)) {
                            break
                        }
                        if (todayDate.before(offerFromDate)) {
                            break
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    if(!price_offer.status)
                        break
                    val message = StringBuilder()
                    val condition = StringBuilder()
                    message.append("Get ").append(price_offer.offer_qty)
                        .append(" FREE ")
                        .append(findMenuItemById(price_offer.offer_id)?.menu_name)
                    condition.append("Offer applicable on minimum purchase of ")
                    condition.append(Application.currencySymbol)
                        .append(Application.format(price_offer.purchase_price.toFloat()))


                    if(price_offer.delivery_type)
                        condition.append(" and delivery orders");
                    if(price_offer.pickup_type)
                        condition.append(" and pickup orders");
                    if(price_offer.dinein_type)
                        condition.append(" and dine-in orders");

                    val offerSimplify = OfferSimplify(message.toString(), condition.toString())
                    offers.add(offerSimplify)
                }
            }


            // The row is shown only when at least one card was built, and the adapter is notified
            // only in that case.
            if (offers.size > 0) {
                viewDataBinding!!.llOffers.visibility = View.VISIBLE
                offersAdapter!!.notifyDataSetChanged()

            } else {
                viewDataBinding!!.llOffers.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null for id -1, for an empty list, for an id not found, or on any exception. It
     * searches the dine-in list while dine-in mode is open. The position is found with indexOf on
     * a new Menu that has only its id set.
     */
    fun findMenuItemById(menu_id: Int): Menu? {
        var menu: Menu? = null
        try {
        if(Application.isDineInOpen) {
            if (menu_id != -1) {
                var menuItem = Menu()
                menuItem.id = menu_id
                Log.e("menu_size find menu", dinein_restaurant_menu.size.toString())
                if (dinein_restaurant_menu.size > 0) {
                    val index = dinein_restaurant_menu.indexOf(menuItem)
                    if (index != -1){
                        try {
                            menu = dinein_restaurant_menu[index]
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }else {
            if (menu_id != -1) {
                var menuItem = Menu()
                menuItem.id = menu_id
                Log.e("menu_size find menu", restaurant_menu.size.toString())
                if (restaurant_menu.size > 0) {
                    val index = restaurant_menu.indexOf(menuItem)
                    if (index != -1) {
                        menu = restaurant_menu[index]
                    }
                }
            }
        }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return menu
    }

    /**
     * Requests the restaurant for Application.RESTAURANT_ID with the current postcode, or "" when
     * there is no postcode or it is empty; the lvGetRestaurantDetail observer continues the chain.
     */
    private fun fetchRestaurantDetails() {
        if (currentPostcode != null)
            homeViewModel.executeRestaurantDetail(
                toNonNullString(Application.RESTAURANT_ID),
                if (isNullOrEmpty(currentPostcode!!.post_code)) "" else currentPostcode!!.post_code!!
            )
        else
            homeViewModel.executeRestaurantDetail(
                toNonNullString(Application.RESTAURANT_ID), ""
            )
    }

    /**
     * Requests the menu for Application.RESTAURANT_ID; the result reaches lvGetRestaurantMenu.
     */
    private fun fetchCategoryAndMenus() {
        homeViewModel.executeRestaurantMenu(
            "1",
            toNonNullString(Application.RESTAURANT_ID),
            "1"
        )
    }

    /**
     * Logged-in users go to profile editing and everyone else to login.
     */
    override fun profileClick() {
        if (myPreferences!!.loggedInUserDetails != null) {
            findNavController().navigate(HomeFragmentDirections.actionHomeToProfileEdit())
        } else {
            findNavController().navigate(HomeFragmentDirections.actionHomeToLogin())
        }
    }

    /**
     * Swaps the content for the postcode entry; ivBackArrowClick is the way back, and
     * displayAddress disables it while no postcode exists.
     */
    override fun locationChange() {
        viewDataBinding!!.llFilter.visibility = View.GONE
        viewDataBinding!!.llLocation.visibility = View.GONE
        viewDataBinding!!.llPostcode.visibility = View.VISIBLE
        viewDataBinding!!.animationPostcode.visibility = View.VISIBLE
        viewDataBinding!!.llMiniSnippet.visibility = View.GONE
        viewDataBinding!!.llData.visibility = View.GONE
        CommonFunctions.hideKeyboard(
            requireActivity(),
            viewDataBinding!!.etSearch
        )
    }

    /**
     * Restores the content view, and shows the snippet strip again only if it has cards.
     */
    override fun ivBackArrowClick() {
        viewDataBinding!!.llFilter.visibility = View.VISIBLE
        viewDataBinding!!.llLocation.visibility = View.VISIBLE
        viewDataBinding!!.llPostcode.visibility = View.GONE
        viewDataBinding!!.llData.visibility = View.VISIBLE
        viewDataBinding!!.animationPostcode.visibility = View.GONE
        if(snippetArrayList.size > 0) {
            viewDataBinding!!.llMiniSnippet.visibility = View.VISIBLE
        }
        if (activity != null) {
            CommonFunctions.hideKeyboard(
                requireActivity(),
                viewDataBinding!!.etPostcode
            )
        }
    }

    override fun ivCurrentLocationClick() {
        // Starts the location lookup only when permission is already held; otherwise
        // checkLocationServicePermission has just asked for it.
        if (checkLocationServicePermission()) {
            startLocationService()
        }
    }

    /**
     * Shows the progress dialog, asks MyLocation for a fix and, in the callback, turns it into an
     * address. A non-empty postal code is put into the field and searched on the main thread.
     */
    fun startLocationService() {
        val locationResult: MyLocation.LocationResult = object : MyLocation.LocationResult() {
            override fun gotLocation(location: Location?) {
                try {
                    requireActivity()!!.runOnUiThread(Runnable {
                        progressDialog.dismiss()
                    })

                    // A null location throws at location!!, and the empty catch absorbs it after
                    // the dismissal has already been posted, so the dialog still closes.
                    val address: Address? = CommonFunctions.getAddressByLocation(
                        requireActivity(), location!!.latitude, location!!.longitude
                    )
                    if (activity != null) {
                        activity!!.runOnUiThread {
                            progressDialog.dismiss()
                            if (address != null) {
                                val zipcode: String? = address.getPostalCode()
                                if (!isNullOrEmpty(zipcode)) {
                                    viewDataBinding!!.etPostcode.setText(zipcode)
                                    searchPostcode(zipcode)
                                }
                            }
                        }

                    }
                } catch (e: java.lang.Exception) {
                }
            }
        }

        requireActivity()?.runOnUiThread { progressDialog.show() }

        val myLocation = MyLocation()
        myLocation.getLocation(requireActivity(), locationResult)
    }

    private fun searchPostcode(zipcode: String?) {
        // Requires a non-null code; startLocationService calls it only after checking that the
        // postal code is not empty.
        homeViewModel.executePostcodeSearch(zipcode!!)
    }

    private fun postcodeSearch(postCode: String) {
        homeViewModel.executePostcodeSearch(postCode)

    }

    /**
     * Logged-out users go to login. Outside dine-in mode, a restaurant with neither delivery nor
     * pickup and status "close" shows the closed screen; every other case opens the cart.
     */
    override fun checkoutClick() {
        if (myPreferences!!.loggedInUserDetails != null) {
            if (!Application.isDineInOpen){
                if (restaurant!!.restaurant_delivery.equals("no", ignoreCase = true) && restaurant!!.restaurant_pickup.equals("no", ignoreCase = true)) {
                    if (restaurant!!.restaurant_status.equals("close", ignoreCase = true)) {
                        showRestaurantIsClosed("Unfortunately, " + restaurant!!.restaurant_name + " is currently closed", false)
                        return
                    }
                }
            }
            openCheckout()
        } else {
            findNavController().navigate(HomeFragmentDirections.actionHomeToLogin())
        }
    }

    /**
     * Builds a plain-text message and lets the user pick the sharing app through the system
     * chooser.
     */
    override fun shareApp() {
        message = "Checkout " + getString(R.string.app_name) + " App." +
                    "Android - https://play.google.com/store/apps/details?id=com.example.restaurantapp\n" +
                "iOS - https://apps.apple.com/in/app/id0000000000"

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(Intent.createChooser(intent, "Share using"))
    }

    /**
     * Reservation needs a logged-in user, checked through Application.myPreferences, and passes
     * the loaded restaurant's id; errors are logged.
     */
    override fun ivReservationClick() {
        try {
            if (Application.myPreferences!!.loggedInUserDetails == null) {
                findNavController().navigate(HomeFragmentDirections.actionHomeToLogin())
            } else {
                findNavController().navigate(HomeFragmentDirections.actionHomeToReservation(restaurant!!.id.toString()))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun miniSnippetClick() {
    }

    /**
     * Returns true only if fine location is already granted. Otherwise it requests it, showing an
     * explanation dialog first when the system says one is due, and returns false so the caller
     * waits.
     */
    fun checkLocationServicePermission(): Boolean {
        var allowed = true
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                android.app.AlertDialog.Builder(activity)
                    .setTitle("Location permission required")
                    .setMessage("To access your current postcode we require your location permission, Please allow to continue.")
                    .setPositiveButton(
                        "ALLOW"
                    ) { dialogInterface, i ->
                        this@HomeFragment.requestPermissions(
                            arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                            REQUEST_LOCATION
                        )
                    }
                    .setNegativeButton(
                        "DENY"
                    ) { dialogInterface, i -> dialogInterface.dismiss() }
                    .create().show()
            } else {
                this@HomeFragment.requestPermissions(
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_LOCATION
                )
            }
            allowed = false
        }
        return allowed
    }

    /**
     * Scroll flags 0 and no behaviour pin the app bar open. Both layoutParams must be assigned
     * back for the change to apply.
     */
    fun stopScroll(){
        var p: LayoutParams = viewDataBinding!!.collapsingLayout.layoutParams as LayoutParams
        p.scrollFlags = 0

        viewDataBinding!!.collapsingLayout.layoutParams = p

        var params = viewDataBinding!!.filterAppbar.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = null
        viewDataBinding!!.filterAppbar.layoutParams = params

    }

    /**
     * Restores scroll with exit-until-collapsed and a fresh AppBarLayout.Behavior, so the header
     * can collapse again once there is content.
     */
    fun startScroll(){
        var p: LayoutParams = viewDataBinding!!.collapsingLayout.layoutParams as LayoutParams
        p.scrollFlags = LayoutParams.SCROLL_FLAG_SCROLL or LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        viewDataBinding!!.collapsingLayout.layoutParams = p

        var params = viewDataBinding!!.filterAppbar.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = AppBarLayout.Behavior()
        viewDataBinding!!.filterAppbar.layoutParams = params
    }

    /**
     * Same pattern as the location check, for the camera. Its request code is
     * Constants.PERMISSION_CODE_LOCATION, the code onRequestPermissionsResult checks.
     */
    fun checkCameraPermission(): Boolean {
        var allowed = true
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.CAMERA
                )
            ) {
                android.app.AlertDialog.Builder(activity)
                    .setTitle("Camera permission required")
                    .setMessage("To scan qr code we require your camera permission, Please allow to continue.")
                    .setPositiveButton(
                        "ALLOW"
                    ) { dialogInterface, i ->
                        this@HomeFragment.requestPermissions(
                            arrayOf<String>(Manifest.permission.CAMERA),
                            Constants.PERMISSION_CODE_LOCATION
                        )
                    }
                    .setNegativeButton(
                        "DENY"
                    ) { dialogInterface, i -> dialogInterface.dismiss() }
                    .create().show()
            } else {
                this@HomeFragment.requestPermissions(
                    arrayOf<String>(Manifest.permission.CAMERA),
                    Constants.PERMISSION_CODE_LOCATION
                )
            }
            allowed = false
        }
        return allowed
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.CODE_REFRESH){

        }
    }
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        try {
            if (requestCode == Constants.PERMISSION_CODE_LOCATION) {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        findNavController().navigate(HomeFragmentDirections.actionHomeToDineinScan())
                    } else {
                        showToast("Permission denied.", requireActivity())
                    }
                } else {
                    // If user select never ask again
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        )
                    ) {
                        android.app.AlertDialog.Builder(activity)
                            .setTitle("Camera permission required")
                            .setMessage("To scan we require camera permission, Please allow to continue.")
                            .setPositiveButton(
                                "ALLOW"
                            ) { dialogInterface, i ->
                                val intent = Intent()
                                // Builds a "package:" URI for this app so the settings screen
                                // opens on its details page.
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val uri = Uri.fromParts(
                                    "package",
                                    requireActivity().packageName,
                                    null
                                )
                                intent.data = uri
                                this@HomeFragment.startActivity(intent)
                            }
                            .setNegativeButton(
                                "DENY"
                            ) { dialogInterface, i -> dialogInterface.dismiss() }
                            .create().show()
                    } else {
                        showToast("Permission denied.", requireActivity())
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Storage Error:::::", Unit.toString())
        }
    }

    override fun onResume() {
        // Saves the loaded restaurant again on every resume, so preferences hold the current one.
        if (restaurant != null) myPreferences!!.saveCurrentRestaurant(restaurant!!)
        // Sets the dine-in flag from the "is_dinein" argument, or resets it and clears qr_code
        // when there are no arguments. This runs before checkAndUpdateCheckoutLayout, so the cart
        // reads below use the right data.
        if (arguments != null) {
            Application.isDineInOpen = requireArguments().getBoolean("is_dinein")
        } else {
            Application.isDineInOpen = false
            qr_code = null
        }

        if (requireActivity() != null) {
            requireActivity().runOnUiThread {
                if (menuAdapter != null)
                    menuAdapter!!.notifyDataSetChanged()
            }
        }

        if (requireActivity() != null && broadcastReceiver != null) {
            // Registered on every resume and unregistered in onStop, so push refreshes reach the
            // screen only between those two calls.
            LocalBroadcastManager.getInstance(requireActivity()!!)
                .registerReceiver(broadcastReceiver!!, IntentFilter("pushNotification"))
        }

        super.onResume()
        // Refreshes the cart bar or snippets on each return to the screen, for example after items
        // were added elsewhere.
        checkAndUpdateCheckoutLayout()
    }

    override fun onStop() {
        if (requireActivity() != null && broadcastReceiver != null) LocalBroadcastManager.getInstance(requireActivity()!!)
            .unregisterReceiver(broadcastReceiver!!)
        super.onStop()
    }

    override fun onDestroyView() {
        // Cancelling the timer stops the slider task from touching rvOffers and the binding after
        // the view is gone; setupUI creates a new timer for the next view.
        offersTimer?.cancel()
        super.onDestroyView()
    }
}
