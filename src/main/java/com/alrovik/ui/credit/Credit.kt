/*
 * Lets the signed-in user top up a restaurant wallet by charging a saved Stripe card, and shows
 * the current balance and the wallet's transaction history. setupUI reads the default payment
 * method and current restaurant from preferences, then requests the history and, unless a Stripe
 * method is already held, the card list. The observers registered in setupObserver react to each
 * view-model LiveData. A top-up runs as a fixed chain: btnAdd checks the card and the minimum, the
 * view model creates a payment intent, its observer confirms it with Stripe, onActivityResult
 * hands the outcome to managePaymentResponse, and a succeeded intent triggers addFunds, whose
 * success refetches history and then the profile balance. The steps share loadAmount,
 * customAmount, savedPaymentMethod, stripe and transactionId.
 */
package com.alrovik.ui.credit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.gson.Gson
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.common.Constants
import com.alrovik.data.adapter.TransactionHistoryAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.SavedCard
import com.alrovik.data.model.WalletHistory
import com.alrovik.databinding.FragmentCreditsBinding
import com.alrovik.interfaces.MoneyTextWatcher
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.nointernet.NoInternetActivity
import com.alrovik.utils.noInternet
import com.alrovik.utils.paymentMethodLogo
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

@AndroidEntryPoint(BaseFragment::class)
class Credit : Hilt_Credit<FragmentCreditsBinding, CreditViewModel>(), CreditNavigator {

    /**
     * Read from preferences in setupUI; many calls dereference it with !!, so a current restaurant
     * must be stored before this screen loads history or charges a card.
     */
    private var restaurant: BusinessRestaurant? = null
    /**
     * Created per payment in performStripePayment and reused by onActivityResult to decode the
     * confirmation result, so the two must run on the same instance.
     */
    private var stripe: Stripe? = null
    /**
     * Set only when Stripe reports Succeeded, then sent by addFunds as the transaction reference
     * (empty string if still null).
     */
    private var transactionId: String? = null
    private var historyAdapter: TransactionHistoryAdapter? = null
    /**
     * Backing list handed to historyAdapter once in setupUI; it is cleared and refilled in place
     * so the adapter keeps seeing the same reference.
     */
    private val transactionHistory = ArrayList<WalletHistory>()
    /**
     * Amount to charge, defaulting to 50 to match rb50; sent as Float.toString, so 50F goes out as
     * "50.0".
     */
    private var loadAmount = 50F
    /**
     * Card used for payment; comes from preferences, from the select_card fragment result, or from
     * the first filtered card in setPaymentMethod.
     */
    private var savedPaymentMethod: PaymentMethod? = null
    /**
     * Saved cards kept after filtering by the restaurant's service type; only the first one is
     * used automatically.
     */
    private val savedCards = ArrayList<SavedCard>()
    /**
     * Last confirmed custom amount; 0 means none has been entered, and rbCustom falls back to it
     * when reselected.
     */
    var customAmount = 0F

    private val creditViewModel: CreditViewModel by viewModels()


    /**
     * Attaches this fragment as navigator on every call before handing the view model to the base
     * class.
     */
    override fun getViewModel(): CreditViewModel {
        creditViewModel.setNavigator(this)
        return creditViewModel
    }

    /**
     * Preferences are read first because updateViews, fetchTransactions and displayCard depend on
     * restaurant and savedPaymentMethod being set.
     */
    override fun setupUI() {
        if (myPreferences.getDefaultPaymentMethod() != null)
            savedPaymentMethod = myPreferences.getDefaultPaymentMethod()
        if (myPreferences.getCurrentRestaurantDetail() != null)
            restaurant = myPreferences.getCurrentRestaurantDetail()
        viewDataBinding!!.rvTransactionHistory.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        historyAdapter = TransactionHistoryAdapter(requireActivity(), transactionHistory)
        viewDataBinding!!.rvTransactionHistory.isNestedScrollingEnabled = false
        viewDataBinding!!.rvTransactionHistory.adapter = historyAdapter
        // The "**" key path matches every layer, so the whole loading animation is tinted with
        // restaurant_primary.
        viewDataBinding!!.lodingView.addValueCallback(KeyPath("**"), LottieProperty.COLOR_FILTER) {
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.restaurant_primary
                ), PorterDuff.Mode.SRC_ATOP
            )
        }
        updateViews()
        fetchTransactions()
        setListeners()
    }

    /**
     * Receives the card picked on the select card screen as a JSON PaymentMethod under
     * "selected_card"; tied to viewLifecycleOwner so the listener is dropped with the view.
     */
    private fun getDialogResult() {
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "select_card",
            viewLifecycleOwner
        ) { _, bundle ->
            if (bundle.getString("selected_card") != null) {
                savedPaymentMethod = Gson().fromJson(
                    bundle.getString("selected_card").toString(),
                    PaymentMethod::class.java
                )
                displayCard()
            }
        }
    }

    private fun setListeners() {
        try {
            viewDataBinding!!.llCard.isEnabled = true
            // The enabled flag acts as a one-second debounce so a double tap cannot navigate to
            // the card picker twice.
            viewDataBinding!!.llCard.setOnClickListener {
                if (viewDataBinding!!.llCard.isEnabled) {
                    findNavController().navigate(CreditDirections.actionCreditToSelectCard(true))
                    viewDataBinding!!.llCard.isEnabled = false
                    lifecycleScope.launch {
                        delay(1000)
                        viewDataBinding!!.llCard.isEnabled = true
                    }
                }
            }
            // Payment starts only with a selected card and loaded site settings; if settings are
            // null the tap does nothing. Example: minimum_wallet 20 and loadAmount 10 shows the
            // minimum toast instead of charging.
            viewDataBinding!!.btnAdd.setOnClickListener {
                if (isValid()) {
                    if (myPreferences.getSiteSettings() != null) {
                        if (loadAmount >= myPreferences.getSiteSettings()!!.minimum_wallet)
                            createPaymentIntent()
                        else
                            showToast(
                                "Minimum wallet amount should be ${Application.getCurrencySymbol()}" + Application.format(
                                    myPreferences.getSiteSettings()!!.minimum_wallet
                                ), requireActivity()
                            )
                    }
                }
            }
            // Preset buttons set loadAmount directly; rbCustom reuses customAmount (0 until the
            // dialog is confirmed), and rbEdit leaves loadAmount unchanged until the dialog
            // decides.
            viewDataBinding!!.rgAmount.setOnCheckedChangeListener { _, id ->
                when (id) {
                    R.id.rb50 -> {
                        loadAmount = 50f
                    }
                    R.id.rb100 -> {
                        loadAmount = 100f
                    }
                    R.id.rb150 -> {
                        loadAmount = 150f
                    }
                    R.id.rbCustom -> {
                        loadAmount = customAmount
                    }
                    R.id.rbEdit -> {
                        showEditAmount()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Non-cancelable dialog, so the user must leave through Confirm or Cancel. Confirm strips the
     * commas inserted by MoneyTextWatcher before parsing, so "1,250.50" becomes 1250.5; empty or
     * non-positive input is rejected with a toast.
     */
    private fun showEditAmount() {
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater: LayoutInflater =
            requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_edit_fund, null)
        val cancel: View = view.findViewById(R.id.tvCancel)
        val confirm: View = view.findViewById(R.id.tvConfirm)
        val etAmount: EditText = view.findViewById(R.id.etFundAmount)
        etAmount.addTextChangedListener(MoneyTextWatcher(etAmount))
        // Prefills the previous custom amount and moves the cursor to the end so typing continues
        // after it.
        if (customAmount > 0) {
            etAmount.setText(Application.format(customAmount))
            etAmount.setSelection(etAmount.text.toString().length)
        }
        confirm.setOnClickListener {
            if (etAmount.text.toString().isEmpty() || etAmount.text.toString()
                    .replace(",", "")
                    .toFloat() <= 0
            ) {
                showToast("Please enter valid amount", requireActivity())
            } else {
                customAmount = etAmount.text.toString().replace(",", "").toFloat()
                loadAmount = customAmount
                // Shows the confirmed amount on rbCustom and checks it, which also fires the group
                // listener and sets loadAmount to customAmount again.
                viewDataBinding!!.rbCustom.text =
                    Application.getCurrencySymbol() + Application.format(customAmount)
                viewDataBinding!!.rbCustom.isChecked = true
                viewDataBinding!!.rbCustom.visibility = View.VISIBLE
                alertDialog.dismiss()
            }

        }
        // Restores the radio check that matches loadAmount, because rbEdit would otherwise stay
        // checked; if nothing matches and no custom amount exists, no button is rechecked.
        cancel.setOnClickListener {
            when {
                loadAmount == 50F -> {
                    viewDataBinding!!.rb50.isChecked = true
                }
                loadAmount == 100F -> {
                    viewDataBinding!!.rb100.isChecked = true
                }
                loadAmount == 150F -> {
                    viewDataBinding!!.rb150.isChecked = true
                }
                customAmount > 0 -> {
                    viewDataBinding!!.rbCustom.isChecked = true
                }
            }
            alertDialog.dismiss()
        }
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Service type is "connect" when the restaurant's business has connect_service, else "normal";
     * requires savedPaymentMethod with both Stripe ids, otherwise the !! calls throw.
     */
    private fun createPaymentIntent() {
        creditViewModel.executeCreatePaymentIntent(
            restaurant!!.id.toString(), myPreferences.getLoggedInUserDetails()!!.id.toString(),
            savedPaymentMethod?.stripe_token_id!!, savedPaymentMethod!!.stripe_customer_id!!,
            if (restaurant!!.business != null && restaurant!!.business!!.connect_service) "connect" else "normal",
            loadAmount.toString()
        )
    }

    /**
     * Only the card is checked here; the minimum amount is checked by the btnAdd listener.
     */
    private fun isValid(): Boolean {
        if (savedPaymentMethod == null) {
            showToast("Please select card first.", requireActivity())
            return false
        }
        return true
    }

    /**
     * Always requests page "1" of the history for the current user and restaurant.
     */
    private fun fetchTransactions() {
        creditViewModel.executeGetWalletHistory(
            myPreferences.getLoggedInUserDetails()!!.id.toString(),
            restaurant!!.id.toString(), "1"
        )
    }

    /**
     * Initial balance comes from cached user details; it is replaced later by the fresh profile in
     * the lvGetUserDetails observer. The fixed labels match the 50, 100 and 150 values set in
     * setListeners.
     */
    private fun updateViews() {
        viewDataBinding!!.tvBalance.text =
            "Balance: ${Application.getCurrencySymbol()}${Application.format(myPreferences.getLoggedInUserDetails()!!.wallet_amount)}"
        viewDataBinding!!.rb50.text = Application.getCurrencySymbol() + "50.00"
        viewDataBinding!!.rb100.text = Application.getCurrencySymbol() + "100.00"
        viewDataBinding!!.rb150.text = Application.getCurrencySymbol() + "150.00"
        displayCard()
    }

    /**
     * Only a method whose type equals "stripe" (any case) is displayed; a null or other method
     * triggers a card fetch, and setPaymentMethod later stores type "Stripe" so the next call
     * displays it.
     */
    private fun displayCard() {
        if (savedPaymentMethod != null) {
            if (savedPaymentMethod!!.type.equals("stripe", ignoreCase = true)) {
                viewDataBinding!!.tvCardNumber.text = "**** " + savedPaymentMethod!!.card_number

                viewDataBinding!!.llLoading.visibility = View.GONE

                viewDataBinding!!.ivMethod.setImageResource(paymentMethodLogo(savedPaymentMethod!!))
            } else {
                fetchCards()
            }
        } else {
            fetchCards()
        }
    }

    private fun fetchCards() {
        creditViewModel.executeGetCards(
            myPreferences.getLoggedInUserDetails()!!.id.toString(),
            "1"
        )
    }

    /**
     * Each observer maps the Resource status to UI: LOADING shows a spinner, SUCCESS updates views
     * or continues the payment chain, ERROR hides spinners and opens the no-internet screen when
     * offline.
     */
    override fun setupObserver() {
        creditViewModel.lvGetWalletHistory.observe(this) {
            when (it.status) {
                Status.LOADING -> {

                }
                Status.SUCCESS -> {
                    // Replaces the list contents; the summed total is only logged and not shown.
                    transactionHistory.clear()
                    transactionHistory.addAll(it.data!!)

                    var total_amount = 0F
                    for (h in transactionHistory)
                        total_amount += h.amount
                    Log.e("total_amount", total_amount.toString())

                    // Refreshing the profile here is how the balance label updates after a top-up,
                    // since lvAddFund success calls fetchTransactions.
                    fetchProfile()

                    historyAdapter!!.notifyDataSetChanged()
                }
                Status.ERROR -> {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.tvRecentTransactionLabel.text = "No transactions found!"
                        }
                    if (!CommonFunctions.isConnected(activity))
                        noInternet(activity)
                }
            }
        }

        // Balance text is rebuilt from the freshly fetched user's wallet_amount.
        creditViewModel.lvGetUserDetails.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    requireActivity().runOnUiThread {
                        viewDataBinding!!.llLoading.visibility = View.VISIBLE
                    }
                }
                Status.SUCCESS -> {
                    try {
                        if (activity != null)
                            requireActivity().runOnUiThread {
                                viewDataBinding!!.llLoading.visibility = View.GONE
                            }
                        viewDataBinding!!.tvBalance.text =
                            "Balance: ${Application.getCurrencySymbol()}${Application.format(it.data!!.wallet_amount)}"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llLoading.visibility = View.GONE
                        }
                    if (!CommonFunctions.isConnected(activity))
                        noInternet(activity)
                }
            }
        }

        creditViewModel.lvCreatePaymentIntent.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.lodingView.visibility = View.VISIBLE
                        }
                }
                // The loading animation is hidden only when progressDialog exists; the returned
                // payment_intent_id is then handed to Stripe for confirmation.
                Status.SUCCESS -> {
                    if (activity != null && progressDialog != null)
                        viewDataBinding!!.lodingView.visibility = View.GONE
                    try {
                        val id = it.data!!.payment_intent_id
                        performStripePayment(id!!)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showToast("Somthing went wrong!", requireActivity())
                        if (activity != null && progressDialog != null)
                            requireActivity().runOnUiThread {
                                progressDialog!!.dismiss()
                            }
                    }
                }
                Status.ERROR -> {
                    showToast("Somthing went wrong!", requireActivity())
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.lodingView.visibility = View.GONE
                        }
                    // Offline failures open NoInternetActivity with CODE_NO_INTERNET; that result
                    // also arrives at onActivityResult.
                    if (!CommonFunctions.isConnected(activity)) {
                        val intent = Intent(activity, NoInternetActivity::class.java)
                        startActivityForResult(intent, Constants.CODE_NO_INTERNET)
                    }
                }
            }
        }

        creditViewModel.lvGetCards.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    requireActivity().runOnUiThread { viewDataBinding!!.llLoading.visibility = View.VISIBLE }
                }
                Status.SUCCESS -> {
                    try {
                        if (activity != null)
                            requireActivity().runOnUiThread { viewDataBinding!!.llLoading.visibility = View.GONE }

                        // Copies the response so filtering works on its own list while savedCards
                        // is cleared.
                        val stripeCards = ArrayList<SavedCard>(it.data!!)

                        savedCards.clear()

                        // Keeps cards matching the restaurant's mode: with connect_service true
                        // only "connect" cards stay, otherwise only "normal" ones. With no current
                        // restaurant in preferences no card is kept.
                        for (card in stripeCards) {
                            if (myPreferences.getCurrentRestaurantDetail() != null) {
                                if (myPreferences.getCurrentRestaurantDetail() != null && myPreferences.getCurrentRestaurantDetail()!!.business != null && myPreferences.getCurrentRestaurantDetail()!!.business!!.connect_service) {
                                    if (card.service_type.equals("connect", ignoreCase = true))
                                        savedCards.add(card)
                                } else if (card.service_type.equals("normal", ignoreCase = true))
                                    savedCards.add(card)
                            }
                        }

                        if (savedCards.size == 0)
                            viewDataBinding!!.tvCardNumber.text = "No cards found!"
                        else
                            displayCard()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Runs even if filtering threw, and picks the first kept card as the payment
                    // method, replacing any earlier selection.
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            setPaymentMethod()
                        }
                }
                Status.ERROR -> {
                    if (activity != null)
                        requireActivity().runOnUiThread {
                            viewDataBinding!!.llLoading.visibility = View.GONE
                            if (savedCards.size == 0)
                                viewDataBinding!!.tvCardNumber.text = "No cards found!"
                        }
                    if (!CommonFunctions.isConnected(activity)) noInternet(activity)
                }
            }
        }

        // Success shows a toast and refetches history, which in turn refetches the profile so the
        // new balance appears.
        creditViewModel.lvAddFund.observe(this) {
            when (it.status) {
                Status.LOADING -> {
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog!!.show() }
                }
                Status.SUCCESS -> {
                    try {
                        if (activity != null)
                            requireActivity().runOnUiThread { progressDialog!!.dismiss() }

                        showToast("Money added successfully", requireActivity())
                        fetchTransactions()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> {
                    if (activity != null)
                        requireActivity().runOnUiThread { progressDialog!!.dismiss() }
                    if (!CommonFunctions.isConnected(activity)) noInternet(activity)
                }
            }
        }
    }

    /**
     * Converts the first filtered SavedCard into a PaymentMethod; type "Stripe" is what lets
     * displayCard show it instead of fetching cards again. With no cards, savedPaymentMethod is
     * left unchanged.
     */
    private fun setPaymentMethod() {
        if (savedCards.size > 0) {
            val card = savedCards[0]
            savedPaymentMethod = PaymentMethod()
            savedPaymentMethod!!.type = "Stripe"
            savedPaymentMethod!!.title = "**** " + card.card_number
            savedPaymentMethod!!.card_number = card.card_number
            savedPaymentMethod!!.card_id = card.id
            savedPaymentMethod!!.stripe_customer_id = card.stripe_customer_id
            savedPaymentMethod!!.stripe_token_id = card.stripe_token_id
            savedPaymentMethod!!.card_brand = card.card_brand
            savedPaymentMethod!!.exp_month = card.exp_month
            savedPaymentMethod!!.exp_year = card.exp_year
            savedPaymentMethod!!.service_type = card.service_type
            savedPaymentMethod!!.method_logo = paymentMethodLogo(savedPaymentMethod!!)
            displayCard()
        }
    }

    /**
     * Confirms the intent with the saved card's stripe_token_id as payment method id. The
     * publishable key depends on connect_service; when Application.getStripePublishKey() returns
     * null, stripe becomes null and confirmPayment throws. Passing the fragment routes the result
     * to this fragment's onActivityResult.
     */
    private fun performStripePayment(id: String) {
        if (activity != null) requireActivity().runOnUiThread { progressDialog!!.show() }
        val params: ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams.createWithPaymentMethodId(
                savedPaymentMethod?.stripe_token_id!!,
                id
            )
        stripe =
            if (restaurant!!.business != null && restaurant!!.business!!.connect_service) {
                Stripe(
                    requireActivity(),
                    "YOUR_STRIPE_PUBLISHABLE_KEY"
                )
            } else {
                Application.getStripePublishKey()?.let { Stripe(requireActivity(), it) }
            }
        stripe!!.confirmPayment(this, params)
    }

    private fun fetchProfile() {
        creditViewModel.executeGetUser()
    }

    /**
     * Stripe reports the confirmation through this callback; both branches return early if the
     * fragment has detached, since they use requireActivity and progressDialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null)
            stripe!!.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    if (activity == null) return
                    val paymentIntent: PaymentIntent = result.intent
                    managePaymentResponse(paymentIntent)
                }

                override fun onError(e: Exception) {
                    if (activity == null) return
                    progressDialog!!.dismiss()
                    showToast("Payment request failed", requireActivity())
                }
            })
    }

    /**
     * Only Succeeded credits the wallet, recording the intent id first; any other status, such as
     * one still needing action or canceled, dismisses the progress dialog and asks the user to
     * retry.
     */
    private fun managePaymentResponse(paymentIntent: PaymentIntent) {
        val status = paymentIntent.status
        when {
            status === StripeIntent.Status.Succeeded -> {
                transactionId = paymentIntent.id
                addFunds()
            }
            else -> {
                if (activity != null && !requireActivity().isFinishing)
                    progressDialog!!.dismiss()

                showToast("Card authentication failed, Please retry", requireActivity())

            }
        }
    }

    /**
     * Records the credit on the backend with the Stripe transaction id and the same loadAmount
     * that was charged.
     */
    private fun addFunds() {
        creditViewModel.executeAddFund(
            myPreferences.getLoggedInUserDetails()?.id.toString(),
            restaurant?.id.toString(),
            "Money added in wallet",
            "Credited",
            transactionId ?: "",
            loadAmount.toString()
        )
    }

    /**
     * Registered on every resume; a new listener for the same key replaces the previous one, so
     * results are not delivered twice.
     */
    override fun onResume() {
        super.onResume()
        getDialogResult()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_credits
    }

    override fun getBindingVariable(): Int {
        return 11
    }

}
