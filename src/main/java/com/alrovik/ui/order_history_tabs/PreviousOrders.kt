/*
 * Shows the logged-in user's past orders in a paged list, and lets the user open a receipt,
 * reorder or rate an order. setupUI builds the adapter over `feed` and wires swipe refresh, scroll
 * paging and a "pushNotification" receiver; each of these resets or advances `page` and calls
 * fetchOrders. The view model's results come back through the observers in setupObserver, which
 * append to `orders` and copy them into `feed`. A reorder runs reOrder, then an optional warning
 * dialog, then executeGetCartItems, then the lvGetCartItems observer, which writes cart rows and
 * posts the "home" fragment result. `selectedOrderHistory` carries the chosen order across that
 * asynchronous gap.
 */
package com.alrovik.ui.order_history_tabs

import android.animation.Animator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.iarcuschin.simpleratingbar.SimpleRatingBar
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.OrderHistoryAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.OrderHistory
import com.alrovik.databinding.FragmentOrderHistoryBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.main.MainActivity
import com.alrovik.utils.EventObserver
import com.alrovik.utils.noInternet
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString

import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(BaseFragment::class)
class PreviousOrders : Hilt_PreviousOrders<FragmentOrderHistoryBinding, OrderHistoryTabsViewModel>(),
    OrderHistoryNavigator {
    /**
     * Stays null until setupUI creates it; onStart and onStop skip registering and unregistering
     * while it is null.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    var mLayoutManager: LinearLayoutManager? = null
    private var orderHistoryAdapter: OrderHistoryAdapter? = null

    /**
     * Scratch value written on every scroll event and read only inside that same scroll callback,
     * as are totalItemCount and visibleItemCount.
     */
    var pastVisiblesItems = 0
    private var selectedOrderHistory: OrderHistory? = null

    var totalItemCount = 0
    var visibleItemCount = 0

    /**
     * Starts true, so scrolling fetches nothing until the first page's SUCCESS sets it to false.
     * It is set back to true when the next page is requested. An ERROR result leaves it unchanged,
     * so after a failed page load, scroll paging stays off until a later load succeeds (for
     * example via swipe refresh).
     */
    private var loading = true
    /**
     * Number of the last page requested. setupUI, swipe refresh and the refresh broadcast each
     * reset it to 1 together with clearing `orders`, so page 1 is never appended to stale rows.
     */
    var page = 1

    /**
     * The list the adapter draws from. Each SUCCESS clears it and refills it from `orders`, so
     * after every successful load it holds the same items as `orders`.
     */
    private val feed: ArrayList<Any> by lazy {
        ArrayList()
    }

    /**
     * Accumulates every page loaded since the last reset. Page 2's rows are appended after page
     * 1's rather than replacing them.
     */
    val orders: ArrayList<OrderHistory> by lazy {
        ArrayList()
    }

    /**
     * Registers this fragment as the view model's navigator on every call, before returning the
     * view model.
     */
    override fun getViewModel(): OrderHistoryTabsViewModel {
        orderTabViewModel.setNavigator(this)
        return orderTabViewModel
    }

    val orderTabViewModel: OrderHistoryTabsViewModel  by viewModels()

    override fun getBindingVariable(): Int {
        return 28
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_order_history
    }

    override fun setupUI() {
        orders.clear()
        page = 1
        fetchOrders(1)

        orderHistoryAdapter = OrderHistoryAdapter("previous",
            feed,
            object : RecyclerViewItemClickListener {
                // Receipt callback. It posts the order id, as a string under "order_id", to the
                // activity-level "order_receipt" fragment result, so whichever listener is
                // registered for that key does the navigation.
                override fun onItemClick(position: Int, data: Any?) {
                    val orderHistory = data as OrderHistory
                    val bundle = Bundle()
                    bundle.putString(
                        "order_id",
                        orderHistory.id.toString(),
                    )
                    requireActivity().supportFragmentManager.setFragmentResult("order_receipt",
                        bundle)
                }
            },
            object : RecyclerViewItemClickListener {
                // Stores the order before reordering because the lvGetCartItems observer later
                // reads its restaurant id and name to build the "home" result or the empty-cart
                // dialog.
                override fun onItemClick(position: Int, data: Any?) {
                    val orderHistory = data as OrderHistory
                    selectedOrderHistory = orderHistory
                    reOrder(orderHistory)
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                    val orderHistory = data as OrderHistory
                    openRatingDialog(orderHistory)
                }
            },
            object : RecyclerViewItemClickListener {
                override fun onItemClick(position: Int, data: Any?) {
                }
            })
        mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        viewDataBinding!!.rvOrders.layoutManager = mLayoutManager
        viewDataBinding!!.rvOrders.adapter = orderHistoryAdapter

        // Acts only on intents whose "refresh" extra is true; any other broadcast on the filter is
        // ignored.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getBooleanExtra("refresh", false)) {
                    orders.clear()
                    page = 1
                    fetchOrders(page)
                }
            }
        }



        // Pull-to-refresh restarts from page 1 without checking `loading`, so it also works after
        // a failed page load.
        viewDataBinding!!.swipeRefreshLayout.setOnRefreshListener {
            orders.clear()
            page = 1
            fetchOrders(page)
        }

        viewDataBinding!!.rvOrders.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: 5 child views, first fully visible position 15 and 20 items gives 5 +
                // 15 >= 20, which requests the next page. findFirstCompletelyVisibleItemPosition
                // returns -1 when no row is fully visible, which lowers the sum and delays the
                // trigger.
                visibleItemCount = mLayoutManager!!.childCount
                totalItemCount =orderHistoryAdapter!!.itemCount
                pastVisiblesItems =
                    mLayoutManager!!.findFirstCompletelyVisibleItemPosition()
                if (!loading) {
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        loading = true
                        Log.v("...", "Last Item Wow !")

                        // Page 1 is already requested by setupUI, so the counter moves on to the
                        // next page before it is fetched.
                        page ++
                        fetchOrders(page)
                        //Do pagination.. i.e. fetch new data
                    }
                }
            }
        })
    }

    private fun reOrder(orderHistory: OrderHistory){
        // Reads the cart's restaurant id on an IO thread. Both branches end by calling
        // executeGetCartItems on the main thread, either directly or after the user confirms the
        // warning dialog.
        CoroutineScope(Dispatchers.IO).launch {
            val db = Application.getAppDatabase()
            // A value above 0 sends the user to the "Start new basket?" warning; 0 or below
            // fetches the order's items straight away.
            if (db!!.cartDao()!!.restaurantId > 0) {
                // requireActivity throws when the fragment is no longer attached, so the dialog is
                // skipped if the fragment was detached while the database was read.
                if(activity != null) {
                    requireActivity().runOnUiThread {
                        showOtherRestaurantCartWarning(orderHistory)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    orderTabViewModel.executeGetCartItems(orderHistory.id.toString())
                }
            }
        }
    }

    private fun showOtherRestaurantCartWarning(orderHistory: OrderHistory){
        val builder = AlertDialog.Builder(requireActivity())
        val dialog = builder.create()
        val window: Window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogBinding = inflater.inflate(R.layout.dialog_remove_card, null)
        val tvTitle: TextView = dialogBinding.findViewById(R.id.tvTitle)
        val tvMessage: TextView = dialogBinding.findViewById(R.id.tvMessage)
        val tvCancel: TextView = dialogBinding.findViewById(R.id.tvCancel)
        val tvConfirm: TextView = dialogBinding.findViewById(R.id.tvConfirm)
        tvTitle.visibility = View.VISIBLE
        tvTitle.text = "Start new basket?"
        tvMessage.text = "Your basket already contains some items. Do you wish to clear the basket and add this order instead?"

        tvConfirm.setOnClickListener {
            // The preference and cart-table cleanup runs on a background thread, and the fetch is
            // posted to the UI thread only after nukeTable returns. The fetched items therefore
            // land in an already-emptied cart.
            Thread {
                myPreferences.deleteOrderRestaurant()
                val db = Application.getAppDatabase()
                db!!.cartDao()!!.nukeTable()
                requireActivity().runOnUiThread {
                    orderTabViewModel.executeGetCartItems(orderHistory.id.toString())
                }
            }.start()
            // Runs immediately on the click, before the background thread finishes. The badge
            // therefore shows empty even while the table is still being cleared.
            MainActivity.tvCartItemsCountBadge!!.text = "0"
            MainActivity.tvCartItemsCountBadge!!.visibility = View.GONE
            dialog.dismiss()
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setView(dialogBinding)
        // Not cancelable by back or outside taps, so only Cancel or Confirm closes the warning.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Copies only the order's cart_view entries with a total_price above 0 into cart rows,
     * inserting each one on the calling thread. Example: totals 5, 0 and 2 give two rows. The
     * "home" result is posted on the UI thread only if at least one row was added.
     */
    private fun addItemsInCart(orderHistory: OrderHistory) {
        val addedItems = ArrayList<CartItem>()
        for (cartView in orderHistory.cart_view!!) {
            if(cartView.total_price > 0) {
                val cartItem = CartItem()
                cartItem.menu_id = cartView.menu_id
                cartItem.addon_name = cartView.subaddons_name
                cartItem.menu_name = cartView.menu_name
                cartItem.res_id = cartView.restaurant_id
                cartItem.menu_price = cartView.menu_price
                cartItem.quantity = cartView.quantity
                cartItem.total = cartView.total_price
                // menu_type is set only when the entry has a restaurant_menu; otherwise it keeps
                // CartItem's default.
                cartView.restaurant_menu?.let {
                    cartItem.menu_type = it.menu_type
                }
                addedItems.add(cartItem)
                val db = Application.getAppDatabase()
                db!!.cartDao()!!.insertAll(cartItem)
            }
        }
        requireActivity().runOnUiThread {
            if(addedItems.size > 0) {
                val result = Bundle()
                result.putString("resId", orderHistory.restaurant!!.id.toString())
                result.putString("res_name", orderHistory.restaurant!!.restaurant_name)
                requireActivity().supportFragmentManager.setFragmentResult("home", result)
            }
        }
    }

    private fun openRatingDialog(orderHistory: OrderHistory) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val alertDialog = builder.create()
        val window = alertDialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogBinding: View = inflater.inflate(R.layout.dialog_write_review, null)

        val ratingbar = dialogBinding.findViewById<SimpleRatingBar>(R.id.rating)
        val etReviewtext = dialogBinding.findViewById<EditText>(R.id.et_Reviewtext)
        val tvCancel: TextView = dialogBinding.findViewById(R.id.tvCancel)
        val tvConfirm: TextView = dialogBinding.findViewById(R.id.tvConfirm)
        val tvInfo: TextView = dialogBinding.findViewById(R.id.tvInfo)

        tvConfirm.setOnClickListener {
            val reviewText = etReviewtext.text.toString()
            val rating = ratingbar.rating
            CommonFunctions.hideKeyboard(requireActivity(), etReviewtext)
            // The keyboard is hidden first in both branches. A rating below 1, such as 0 or 0.5,
            // shows a toast and keeps the dialog open; 1 or more closes it and submits.
            if (rating.compareTo(1) < 0) {
                showToast("Please enter rating", requireActivity())
            } else {
                alertDialog.dismiss()
                sendrating(rating, reviewText, orderHistory)
            }

        }

        tvCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setView(dialogBinding)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun sendrating(ratings: Float, review: String, orderHistory: OrderHistory) {
        val orderId = orderHistory.id.toString()
        val resId = Application.RESTAURANT_ID
        val userId = myPreferences.loggedInUserDetails!!.id.toString()
        val driver_rating = "0"
        // The float rating is truncated, not rounded: 4.5 becomes "4" and is then parsed back to
        // the Int 4 for the call below.
        val rating = ratings.toInt().toString()
        val comment = review
        val images = ""

        // Driver rating is always "0" and images is always "" from this screen. resId comes from
        // Application.RESTAURANT_ID and must be non-null here.
        orderTabViewModel.executeSendRatings(orderId, resId!!, userId, driver_rating, rating.toInt(), comment, images)
    }


    /**
     * The local `page` shadows the field. This method only sends the given number and never
     * changes the `page` counter.
     */
    internal fun fetchOrders(nextPage: Int) {
        val user_id = myPreferences.loggedInUserDetails!!.id.toString()
        val res_id = myPreferences.currentRestaurantDetail!!.id.toString()
        val type = "1"
        val perPage = "20"
        val page = nextPage.toString()
        orderTabViewModel.executeGetPreviousOrders(user_id, res_id, type, perPage, page)
    }


    override fun setupObserver() {
        // The progress dialog is shown on every emission, including SUCCESS and ERROR. Only those
        // two branches dismiss it, so it stays up through LOADING.
        orderTabViewModel.lvGetCartItems.observe(this) {
            progressDialog!!.show()
            when (it.status) {
                Status.SUCCESS -> {
                    progressDialog!!.dismiss()
                    try {
                        // Cart rows are built and inserted on a plain thread. The surrounding try
                        // only covers creating and starting the thread; exceptions thrown inside
                        // the thread are not caught by it.
                        Thread {
                            val selectedCartItems = ArrayList<FetchCartItems>()
                            selectedCartItems.addAll(it.data!!)
                            for (fetchCartItems in selectedCartItems) {
                                // Only items whose restaurant_id matches the app's restaurant_id
                                // string resource are written to the cart; others are skipped.
                                if (getString(R.string.restaurant_id) == fetchCartItems.restaurant_id.toString()) {
                                    val item = CartItem()
                                    item.quantity = fetchCartItems.quantity
                                    item.menu_price = fetchCartItems.menu_price
                                    item.menu_id = fetchCartItems.menu_id
                                    item.id = fetchCartItems.id
                                    item.menu_name = fetchCartItems.menu_name
                                    item.menu_size = ""
                                    item.res_id = fetchCartItems.restaurant_id
                                    item.menu_type = ""
                                    item.addon_name = fetchCartItems.subaddons_name
                                    item.addon_price = 0f
                                    // Addon price is fixed at 0, so total is quantity ×
                                    // menu_price. Example: quantity 2 at 4.5 gives 9.0.
                                    item.total = (item.quantity * (item.menu_price + item.addon_price))
                                    val db = Application.getAppDatabase()
                                    db!!.cartDao()!!.insertAll(item)
                                }

                            }

                            // Tests the whole fetched list, not how many rows passed the
                            // restaurant filter. A list whose items all belong to another
                            // restaurant still posts "home" with nothing inserted.
                            if(selectedCartItems.isNotEmpty()){
                                val result = Bundle()
                                result.putString("resId", selectedOrderHistory?.restaurant?.id.toString())
                                result.putString("res_name",
                                    toNonNullString(selectedOrderHistory?.restaurant?.restaurant_name))
                                // Posted from the background thread; selectedOrderHistory supplies
                                // the restaurant id and name that reOrder's click stored.
                                requireActivity().supportFragmentManager.setFragmentResult("home", result)
                            }else{
                                requireActivity().runOnUiThread {
                                    showEmptyCartDialog(toNonNullString(selectedOrderHistory?.restaurant?.restaurant_name))
                                }

                            }
                        }.start()

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
                Status.ERROR -> {
                    progressDialog!!.dismiss()
                    if (!CommonFunctions.isConnected(requireActivity())) {
                        noInternet(requireActivity())
                    }
                }
                else -> {}
            }
        }

        // The Previous Orders flow: LOADING shows the refresh spinner, SUCCESS appends the page
        // and enables scroll paging, and ERROR stops the spinner and shows the empty message only
        // when no orders have been loaded.
        orderTabViewModel.lvGetPreviousOrders.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = true
                            viewDataBinding!!.llNoData.visibility = View.GONE
                        }
                    }
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                        }
                    }
                    // Clearing `feed` before refilling keeps rows from being duplicated, since
                    // `orders` already holds every earlier page.
                    feed.clear()

                    loading = false
                    try {
                        // A null response body or null order list adds no orders, so the list
                        // shows the orders loaded so far (or the no-orders message).
                        orders.addAll(it.data?.orderhistory.orEmpty())
                        // `feed` is rebuilt from the full `orders` list each time. Example: after
                        // pages 1 and 2 with 20 orders each, it holds 40 items.
                        feed.addAll(orders)
                        orderHistoryAdapter!!.notifyDataSetChanged()

                        if (activity != null) {
                            requireActivity().runOnUiThread { // Update UI
                                // An empty first page, or a refresh that returns nothing, shows
                                // the no-orders message instead of the list.
                                if (orders.size == 0) {
                                    viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                    "Seems like you don't have any previous orders.".also {
                                        viewDataBinding!!.tvMessage.text = it
                                    }

                                } else {
                                    viewDataBinding!!.llNoData.visibility = View.GONE
                                    orderHistoryAdapter!!.notifyDataSetChanged()
                                }
                            }
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                // A failed later page keeps the rows already shown and hides the message. With no
                // rows, the message is shown, as on an empty result.
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            viewDataBinding!!.swipeRefreshLayout.isRefreshing = false
                            if (orders.size == 0) {
                                orderHistoryAdapter!!.notifyDataSetChanged()
                                viewDataBinding!!.llNoData.visibility = View.VISIBLE
                                "Seems like you don't have any previous orders.".also {
                                    viewDataBinding!!.tvMessage.text = it
                                }

                            } else {
                                viewDataBinding!!.llNoData.visibility = View.GONE
                            }
                        }
                    }
                    // The offline notice is shown only when there is no connection; other errors
                    // just stop the spinner.
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                }
                else -> {}
            }
        })


        // Rating submission: LOADING shows the progress dialog, SUCCESS hides it and plays the
        // confirmation, and ERROR hides it and toasts the returned message, adding the offline
        // notice when there is no connection.
        orderTabViewModel.lvSendRatings.observe(this, EventObserver {
            when (it.status) {
                Status.LOADING -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            progressDialog!!.show()
                        }
                    }
                }
                Status.SUCCESS -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            progressDialog!!.hide()
                        }
                    }
                    // Shown after the hide is posted, without checking that the activity is still
                    // present.
                    showReviewDone()
                }
                Status.ERROR -> {
                    if (activity != null) {
                        requireActivity().runOnUiThread { // Update UI
                            progressDialog!!.hide()
                        }
                    }
                    if (!CommonFunctions.isConnected(activity)) {
                        noInternet(activity)
                    }
                    showToast(it.message, requireActivity())
                }
                else -> {}
            }
        })

    }

    /**
     * Shown when a reorder returns no items. Both buttons close it; "Go to menu" also posts "home"
     * with redirect_to_menu set to true, so the listener can open that restaurant's menu directly.
     */
    private fun showEmptyCartDialog(restName: String) {
        val dialogBuilder: AlertDialog.Builder =
            AlertDialog.Builder(requireActivity())
        val alertDialog = dialogBuilder.create()
        val window = alertDialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogBinding = inflater.inflate(R.layout.dialog_postcode_confirmation, null)
        val tvTitle: TextView = dialogBinding.findViewById(R.id.tvTitle)
        val tvInfo: TextView = dialogBinding.findViewById(R.id.tvInfo)
        val tvConfirm: TextView = dialogBinding.findViewById(R.id.tvConfirm)
        val tvClose: TextView = dialogBinding.findViewById(R.id.tvClose)

        tvClose.visibility = View.VISIBLE
        tvClose.text = "Close"
        tvTitle.text = restName
        tvConfirm.text = "Go to menu"
        tvInfo.text = "Unfortunately, reordering is not possible with the current selection because some items are unavailable at the moment. Please choose new items from the menu."

        tvConfirm.setOnClickListener {
            alertDialog.dismiss()
            val result = Bundle()
            // Uses the order stored by the reorder click; if it is null, the id is sent as the
            // string "null" and the name goes through toNonNullString.
            result.putString("resId", selectedOrderHistory?.restaurant?.id.toString())
            result.putString("res_name", toNonNullString(selectedOrderHistory?.restaurant?.restaurant_name))
            result.putBoolean("redirect_to_menu", true)
            requireActivity().supportFragmentManager.setFragmentResult("home", result)
        }

        tvClose.setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.setView(dialogBinding)
        alertDialog.setCancelable(false)
        alertDialog.show()

    }

    /**
     * Confirmation dialog that plays the review_star animation. It is not cancelable, and the only
     * dismiss call here is in the animation end listener.
     */
    private fun showReviewDone() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireActivity())
        val alertDialog = builder.create()
        val window = alertDialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater =
            requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogBinding: View = inflater.inflate(R.layout.dialog_order_placed, null)

        val animationView = dialogBinding.findViewById<LottieAnimationView>(R.id.animation_view)
        val tvMessage = dialogBinding.findViewById<TextView>(R.id.tvMessage)

        // set the animation from the file
        animationView.setAnimation(R.raw.review_star)
        tvMessage.text = "Review submitted successfully"

        animationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            // Ending the animation is what closes the dialog; cancel and repeat events leave it
            // open.
            override fun onAnimationEnd(animation: Animator) {
                alertDialog.dismiss()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        alertDialog.setView(dialogBinding)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }


    override fun onStart() {
        super.onStart()
        // The receiver is registered in onStart and removed in onStop, so a pause and resume
        // without a stop leaves it registered once.
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(broadcastReceiver!!, IntentFilter("pushNotification"))
        }
    }

    /**
     * Unregisters before super.onStop so that no refresh broadcast reaches the receiver while the
     * fragment is stopped.
     */
    override fun onStop() {
        if (activity != null && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity())
                .unregisterReceiver(broadcastReceiver!!)
        }
        super.onStop()
    }
}
