/*
 * Hosts the app's one navigation graph and the chrome around it: a toolbar with a screen title, a
 * bottom navigation bar with chat and cart badges, and a toast card inside the layout. onCreate
 * reads deep-link extras, builds the NavController and its destination listener, binds the views,
 * observes the FCM token update and creates the local broadcast receivers. That order matters
 * because initViews reads the bottom navigation view that initNavigationGraph stores. Between
 * onResume and onStop the receivers react to cart changes, chat counts, toast messages, loss of
 * connection and session expiry, and each one updates a badge, the toast card or the navigation
 * state. Static companion fields let code outside the activity reach the NavController, the
 * toolbar, the cart badge and the bottom bar.
 */
package com.alrovik.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.local.my_preferences.MyPreferences
import com.alrovik.data.model.UserDetails
import com.alrovik.di.AppModule
import com.alrovik.ui.base.Application
import com.alrovik.utils.Validators.isNullOrEmpty
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Hilt injects into this activity, and it keeps its state in the instance fields below and in the
 * companion, which is shared by every instance.
 */
@AndroidEntryPoint(AppCompatActivity::class)
open class MainActivity : Hilt_MainActivity() {

    /**
     * Scoped to this activity by viewModels(), so it lives across configuration changes. This
     * class uses only its FCM token call and LiveData.
     */
    private val mainViewModel: MainActivityViewModel by viewModels()

    /**
     * Intent extras read once in onCreate. The destination extra picks a deep-link screen in
     * initNavigationGraph, and the ids become that screen's arguments.
     */
    private var destination: String? = null
    private var order_id: String? = null
    private var restaurant_id: String? = null
    private var booking_id: String? = null
    private var internetBroadcastReceiver: BroadcastReceiver? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var chatCountBroadCastReceiver: BroadcastReceiver? = null

    /**
     * Starts true and is cleared by the first no-connection broadcast, so the no_internet screen
     * is pushed only once. No code here sets it back to true.
     */
    var isSentOnce : Boolean = true

    protected var progressDialog: AlertDialog? = null

    /**
     * Assigned at the start of initViews. Reading it earlier, for example from the session-out
     * receiver, throws UninitializedPropertyAccessException.
     */
    open lateinit var myPreferences: MyPreferences
    private var loggedInUser: UserDetails? = null

    /**
     * Null until initViews looks them up. The code touches them only after a null check or through
     * a safe call.
     */
    protected var tvScreenTitle: TextView? = null
    protected var ivBackArrow: ImageView? = null
    protected var ivTiffin: ImageView? = null
    protected var tvUserName: TextView? = null

    /**
     * Card and text that toastReceiver shows for a broadcast message and hides again after a
     * delay.
     */
    protected var llToastLayout: CardView? = null
    protected var tvToastMessage: TextView? = null

    fun getTotalMessageCount(): Int {
        return totalMessageCount
    }

    private var totalMessageCount: Int = 0
    /**
     * Badge on the fourth bottom-nav item. It shows the count from CHAT_COUNT_UPDATE broadcasts.
     */
    private var tvSettingNotification_Badge: TextView? = null
    protected var toastReceiver: BroadcastReceiver? = null

    /**
     * Static fields shared by all instances and reachable without one. initNavigationGraph
     * overwrites them on each onCreate.
     */
    companion object {
        lateinit var navController: NavController
        var rlToolbar: RelativeLayout? = null
        var tvCartItemsCountBadge: TextView? = null
        var bottomNavigationView: BottomNavigationView? = null
        /**
         * Built when the companion is first loaded, so Application.context must already be set or
         * the !! throws.
         */
        val toast: Toast = Toast(Application.context!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        destination = intent.getStringExtra("destination")
        order_id = intent.getStringExtra("order_id")
        restaurant_id = intent.getStringExtra("restaurant_id")
        booking_id = intent.getStringExtra("booking_id")

        // initNavigationGraph must come before initViews, which dereferences bottomNavigationView.
        // toastListener must run before onResume, which registers the receivers it creates using
        // !!.
        initNavigationGraph()
        initViews()
        setupObserver()
        toastListener()
        setListeners()
    }

    /**
     * The back arrow goes through the activity's back handling, so it pops the navigation stack
     * like the system back button.
     */
    private fun setListeners() {
        if (ivBackArrow != null) {
            ivBackArrow!!.setOnClickListener {
                onBackPressed()
            }
        }
    }

    private fun setupObserver() {
        mainViewModel.lvUpdateFCMToken.observe(this@MainActivity) {
            when (it) {
                is Resource.Loading -> {
                }

                is Resource.Success -> {
                }

                is Resource.DataError -> {
                }

                else -> {}
            }
        }
    }

    private fun initViews() {
        try {
        // Everything in this method sits inside one try. If any step throws, the steps after it
        // are skipped and their fields stay null.
        myPreferences = AppModule.providePreferences(Application.context!!)
        loggedInUser = myPreferences.loggedInUserDetails

        progressDialog = CommonFunctions.customProgressDialog(this)

        tvScreenTitle = findViewById(R.id.tvScreenTitle)
        ivBackArrow = findViewById(R.id.ivBackArrow)
        ivTiffin = findViewById(R.id.ivTiffin)
        tvUserName = findViewById(R.id.tvUserName)

        llToastLayout = findViewById(R.id.llToastMessage)
        tvToastMessage = findViewById(R.id.tvToastMessage)

        // badge views added onto the fourth and fifth bottom navigation items
        val bottomNavMenuView = bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
        // Child 0 of BottomNavigationView is its menu view, and that view's children are the item
        // views. The menu needs at least five items, or the cast fails and control jumps to the
        // catch.
        val settingsItemView = bottomNavMenuView.getChildAt(3) as BottomNavigationItemView

        // Inflated against the menu view with attachToRoot false, so it gets layout params but is
        // attached only to the item view by addView.
        val settingsBadge: View = LayoutInflater.from(this).inflate(
            R.layout.bottomnavigation_notification_badge,
            bottomNavMenuView, false
        )
        tvSettingNotification_Badge = settingsBadge.findViewById<TextView>(R.id.tvNotification_Badge)
        // Starts hidden. updateChatCount shows it once a positive count arrives.
        tvSettingNotification_Badge!!.visibility = View.GONE
        settingsItemView.addView(settingsBadge)


        val cartItemView = bottomNavMenuView.getChildAt(4) as BottomNavigationItemView
        val cartBadge: View = LayoutInflater.from(this).inflate(
            R.layout.bottomnavigation_notification_badge,
            bottomNavMenuView, false
        )
        // Kept in the companion so other code can reach it. updateCartCount fills it on every
        // resume.
        tvCartItemsCountBadge = cartBadge.findViewById<TextView>(R.id.tvNotification_Badge)
        tvCartItemsCountBadge!!.visibility = View.GONE
        cartItemView.addView(cartBadge)

        // The token is sent to the server only when a user is stored in preferences.
        if (loggedInUser != null) {
            updateFcmToken()
            Log.e("FCM TOKEN device Id::", myPreferences.userFCMToken.toString())
        }
    }catch (e:Exception){
        // The error is printed and the activity carries on with whatever views were bound before
        // the failure.
        e.printStackTrace()
    }

    }

    /**
     * Clears the stored session through logout, then opens login. popUpTo the graph root,
     * inclusive, removes every back stack entry, so back cannot return to signed-in screens.
     */
    private val sessionOutBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            myPreferences.logout()
            val navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.navigation, true)
                .build()
            navController.navigate(R.id.login,null, navOptions)
        }
    }
    /**
     * Sends the user id and the stored FCM token as strings. A null value becomes the text "null"
     * through toString.
     */
    private fun updateFcmToken() {
        mainViewModel.executeUpdateToken(
            loggedInUser?.id.toString(),
            myPreferences.userFCMToken.toString()
        )
    }

    private fun initNavigationGraph() {
        rlToolbar = findViewById(R.id.rlToolbar)
        bottomNavigationView = findViewById(R.id.bottomNavigationView)
        // Needs the nav host fragment from activity_main, which is why setContentView runs first
        // in onCreate.
        navController = findNavController(R.id.nav_host_fragment)
        val graph = navController.navInflater.inflate(R.navigation.navigation_graph)
        // The activity's extras become the start destination's arguments, so the deep-link extras
        // also reach the first screen.
        navController.setGraph(graph, intent.extras)

        // Runs on every destination change, and once at once for the current destination. The
        // lambda's destination shadows the field. initViews has not run at that first call, so
        // tvScreenTitle is null and the safe calls skip the title. Both bars are hidden first,
        // then the two when blocks decide.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            rlToolbar!!.visibility = View.GONE
            bottomNavigationView!!.visibility = View.GONE
            // Only sets the title text and shows it. Ids not listed leave tvScreenTitle as the
            // previous screen set it.
            when (destination.id) {
                (R.id.about) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "About"
                }

                (R.id.credit) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Credit"
                }

                (R.id.feedback) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Feedback"
                }

                (R.id.main_help) ->{
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Help"
                }

                (R.id.profile_edit) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "My Details"
                }

                (R.id.restaurant_chat) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Chat"
                }

                (R.id.rewards) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Rewards"
                }

                (R.id.rewards_history) -> {
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Referral History"
                }

                (R.id.wallet) ->{
                    tvScreenTitle?.visibility = View.VISIBLE
                    tvScreenTitle?.text = "Wallet"
                }

            }
            // Chooses the chrome. For example, payment shows the title "Payment" and the toolbar
            // and hides the bar. home shows only the bar. login shows neither. wallet falls to
            // else and shows both, titled "Wallet" by the block above.
            when (destination.id) {
                ((R.id.about_web_view) ), (R.id.addcard), (R.id.payment) -> {
                    if (destination.id == R.id.payment) {
                        tvScreenTitle?.visibility = View.VISIBLE
                        tvScreenTitle?.text = "Payment"
                    }
                    rlToolbar!!.visibility = View.VISIBLE
                    bottomNavigationView!!.visibility = View.GONE
                }

                (R.id.home),
                (R.id.order_history), (R.id.reservation),
                (R.id.reservation_history), (R.id.freeitem), (R.id.push_notification),
                (R.id.profile), (R.id.notification), (R.id.voucherlist), (R.id.info),
                (R.id.settings), (R.id.dine_in_orderview), (R.id.track_order), (R.id.order_receipt),(R.id.address_book), ->{
                    rlToolbar!!.visibility = View.GONE
                    bottomNavigationView!!.visibility = View.VISIBLE
                }

                (R.id.address_dialog), (R.id.welcome), (R.id.splash), (R.id.timeslot), (R.id.cart_checkout),
                (R.id.no_internet), (R.id.dine_in_home), (R.id.dine_in_cart),
                (R.id.signup), (R.id.resclose), (R.id.tables_dialog),
                (R.id.menu_addon_ingredients), (R.id.update_app), (R.id.postcode), (R.id.login),
                (R.id.menuitem), (R.id.dine_in_scan),(R.id.phone_email_verify), (R.id.maintenance) ->{

                    rlToolbar!!.visibility = View.GONE
                    bottomNavigationView!!.visibility = View.GONE
                }

                else ->{

                    rlToolbar!!.visibility = View.VISIBLE
                    bottomNavigationView!!.visibility = View.VISIBLE
                }
            }
        }


        // Tapping a bar item navigates to the destination with the same id, and the selected item
        // follows later destination changes.
        bottomNavigationView!!.setupWithNavController(navController)


        // Matching ignores case, so "TRACKORDER" opens track_order with orderId set to order_id,
        // which may be null. Order screens get the key "orderId", while restaurant_chat gets
        // "order_id" and "restaurant_id" plus order_place=true. A missing or unknown destination
        // leaves the start screen in place.
        if (!isNullOrEmpty(destination) && destination.equals("orderView", ignoreCase = true)) {
            val bundle = Bundle()
            bundle.putString("orderId", order_id)
            navController.navigate(R.id.order_receipt, bundle)

        } else if (!isNullOrEmpty(destination) && destination.equals("trackOrder", ignoreCase = true)) {
            val bundle = Bundle()
            bundle.putString("orderId", order_id)
            navController.navigate(R.id.track_order, bundle)
        } else if (!isNullOrEmpty(destination) && destination.equals("reservation_history", ignoreCase = true)) {
            navController.navigate(R.id.reservation_history)
        } else if ( !isNullOrEmpty(destination) && destination.equals("restaurant_chat", ignoreCase = true)) {
            val bundle = Bundle()
            bundle.putBoolean("order_place", true)
            bundle.putString("order_id", order_id)
            bundle.putString("restaurant_id", restaurant_id)
            navController.navigate(R.id.restaurant_chat, bundle)
        }else if ( !isNullOrEmpty(destination) && destination.equals("alrovik_chat_window", ignoreCase = true)){
            val bundle = Bundle()
            bundle.putBoolean("order_place", true)
            navController.navigate(R.id.alrovik_chat, bundle)
        }
    }

    /**
     * Shows "Hi, <first_name>" and registers itself as the profile change listener, so a later
     * profile edit runs it again. With no stored user it shows "Hi, User". It does nothing when
     * the layout has no tvUserName.
     */
    protected open fun updateUserName() {

        if (tvUserName != null) {
            if (myPreferences.loggedInUserDetails != null) {
                val userName = myPreferences.loggedInUserDetails!!.first_name
                tvUserName!!.text = String.format("Hi, %s", userName)

                Application.setProfileChangeListener {
                    updateUserName()
                }
            } else {
                tvUserName!!.text = "Hi, User"
            }
        }
    }

    /**
     * Only creates the four receivers. onResume registers them and onStop unregisters them.
     */
    protected open fun toastListener() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A CART_UPDATE broadcast without update_cart_count=true is ignored.
                val shouldUpdateCart = intent.getBooleanExtra("update_cart_count", false)
                if (shouldUpdateCart) {
                    updateCartCount()
                }
            }
        }

        chatCountBroadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                // A missing extra counts as 0, which hides the badge.
                val count: Int = intent.getIntExtra("count", 0)
                updateChatCount(count)

            }
        }

        toastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The view work goes through runOnUiThread, which runs it at once when already on
                // the main thread.
                runOnUiThread(Runnable {
                    if (llToastLayout == null || tvToastMessage == null) {
                        return@Runnable
                    }
                    // No extras or an empty message hides the card instead of showing it.
                    if (intent.extras != null) {
                        val msg = intent.getStringExtra("message")
                        if (!isNullOrEmpty(msg)) {
                            llToastLayout!!.visibility = View.VISIBLE
                            tvToastMessage!!.text = msg
                        } else {
                            llToastLayout!!.visibility = View.GONE
                        }
                    } else {
                        llToastLayout!!.visibility = View.GONE
                    }
                    // Every broadcast schedules its own hide 2500 ms later, whatever branch ran
                    // above.
                    llToastLayout!!.postDelayed(Runnable {
                        llToastLayout!!.visibility =
                            View.GONE
                    }, 2500L)
                })
            }
        }
        // A missing IS_HAS_THE_INTERNET extra reads as false and is treated as offline.
        internetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val hasInternet = intent.getBooleanExtra("IS_HAS_THE_INTERNET", false)
                if (!hasInternet ) {
                    if (isSentOnce) {
                        isSentOnce = false
                        navController.navigate(R.id.no_internet)
                    }
                }
                lifecycleScope.launch { }

            }
        }
    }

    /**
     * Reads the cart summary on a new thread so the database call stays off the main thread, then
     * posts the result back. For example, 3 items shows the badge with "3". A null database, a
     * null summary or 0 items hides it and resets the text to "0".
     */
    open fun updateCartCount() {
        Thread {
            val appDatabase = Application.appDatabase
            val cartDao = appDatabase?.cartDao()
            val cartSummary = cartDao?.getCartSummary()
            runOnUiThread {
                if (cartSummary != null && cartSummary.items > 0) {
                    tvCartItemsCountBadge!!.visibility = View.VISIBLE
                    tvCartItemsCountBadge!!.text = cartSummary.items.toString()
                } else {
                    tvCartItemsCountBadge!!.visibility = View.GONE
                    tvCartItemsCountBadge!!.text = "0"
                }
            }
        }.start()
    }


    /**
     * Sets the text even when the badge stays hidden. For example, 0 hides the badge with "0", and
     * 7 shows "7".
     */
    open fun updateChatCount(count: Int) {
        runOnUiThread {
            tvSettingNotification_Badge!!.text = java.lang.String.valueOf(count)
            if (count > 0) {
                tvSettingNotification_Badge!!.visibility = View.VISIBLE
            } else {
                tvSettingNotification_Badge!!.visibility = View.GONE
            }
        }
    }

    /**
     * Refreshes the cart badge so changes made while the activity was away are shown. It then
     * registers the five receivers, which stay active until onStop.
     */
    override fun onResume() {
        super.onResume()
        updateCartCount()

        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(broadcastReceiver!!, IntentFilter(Constants.CART_UPDATE))


        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(chatCountBroadCastReceiver!!, IntentFilter(Constants.CHAT_COUNT_UPDATE))
        // dispatch toasts from activities
        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(
                toastReceiver!!,
                IntentFilter(Constants.TOAST_UPDATE)
            )

        LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(
                internetBroadcastReceiver!!,
                IntentFilter("INTERNET_RECEIVER")
            )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(sessionOutBroadcastReceiver, IntentFilter("SESSION_OUT"))
    }

    /**
     * Unregisters the same five receivers registered in onResume and cancels the shared companion
     * Toast before the activity stops.
     */
    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatCountBroadCastReceiver!!)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toastReceiver!!)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(internetBroadcastReceiver!!)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionOutBroadcastReceiver)

        toast?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * For CODE_MESSAGE with RESULT_OK, registers toastReceiver again and copies the returned data
     * into this activity's own result. A non-empty "message" is then shown through showToast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Constants.CODE_MESSAGE && resultCode == RESULT_OK) {

            LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                    toastReceiver!!,
                    IntentFilter(Constants.TOAST_UPDATE)
                )
            if (data != null) {
                setResult(RESULT_OK, data)
                val msg = data.getStringExtra("message")
                if (!isNullOrEmpty(msg)) {
                    msg.showToast(this)
                }
            }
        }
    }

    private fun updateViews() {
    }


}
