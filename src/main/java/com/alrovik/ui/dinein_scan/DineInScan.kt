/*
 * Lets a diner choose a dine-in restaurant by scanning a QR code or typing its code, then pick a
 * table and a guest count before moving on. Scanned or typed text is split on a comma into a
 * restaurant code and an optional table number, and fetchDineInMenuDetails asks the view model for
 * that restaurant. A successful restaurant answer starts a chain in which each success requests
 * the next list: site settings, payment methods, table statuses, then the user list, each saved to
 * preferences. The fields carry the parsed code, chosen table and guest count between these
 * callbacks, the select_table dialog result and the confirm click, which navigates onward. The
 * scanner preview starts when the loading animation ends and on resume, and is released on pause,
 * after a decode and on each submit click.
 */
package com.alrovik.ui.dinein_scan

import android.animation.Animator
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.budiyev.android.codescanner.CodeScanner
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.Tables
import com.alrovik.data.model.TablesStatuses
import com.alrovik.data.model.UsersList
import com.alrovik.databinding.FragmentDineinScanBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.EventObserver
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class DineInScan :
    Hilt_DineInScan<FragmentDineinScanBinding, DineInScanViewModel>(),
    DineInScanNavigator {
    /**
     * Created in setupUI; every use goes through !!, and the uses in onResume, onPause and the
     * submit click sit inside try blocks that print any exception.
     */
    private var codeScanner: CodeScanner? = null

    /**
     * Raw text of the last decoded code, before it is split on a comma.
     */
    var codeResult: String? = null
    /**
     * Restaurant code: the part before the first comma, or the whole text when there is no comma.
     * It is sent in the restaurant request, saved to preferences and passed as the first
     * navigation argument.
     */
    var restQrNumber: String? = null
    /**
     * Set from the part after the comma or from the table picked in the dialog; null or empty
     * means no table is known, which decides between updateUi and openTablesDialog.
     */
    var tableNumber: String? = null
    private var restaurant: BusinessRestaurant? = null
    private var business_id: String? = null
    /**
     * Taken from the restaurant answer when that table is vacant, or from the dialog result;
     * btnConfirmClick reads its id with !! when navigating.
     */
    private var selectedTable: Tables? = null
    /**
     * Starts at 1; ivDecreaseClick never lowers it below 1.
     */
    private var guestCount = 1
    /**
     * btnConfirmClick navigates only while this equals "" (ignoring case).
     */
    private var dinein_history = ""
    var siteSettings = arrayListOf<DineinSiteSettings>()
    var tablesStatuses = arrayListOf<TablesStatuses>()
    var userMini = arrayListOf<UsersList>()

    private val dineinScanViewModel: DineInScanViewModel by viewModels()

    override fun getBindingVariable(): Int
        = 15
    override fun getLayoutId(): Int
        = R.layout.fragment_dinein_scan


    /**
     * The navigator is set on every call, so the DineInScanNavigator click callbacks below reach
     * this fragment.
     */
    override fun getViewModel(): DineInScanViewModel {
        dineinScanViewModel.setNavigator(this)
        return dineinScanViewModel
    }

    override fun setupUI() {
        try {
            // The clearing runs on a plain background thread; the surrounding try only covers
            // creating and starting it, not exceptions thrown inside it.
            Thread {
                // Calls nukeTable on the dine-in cart and order item DAOs, so each setup of this
                // screen begins with both tables emptied.
                Application.appDatabase!!.dineinCartItemDao()!!.nukeTable()
                Application.appDatabase!!.orderItemDao()!!.nukeTable()
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // setListeners uses codeScanner with !!, so the scanner has to be created before it is
        // called.
        codeScanner = CodeScanner(requireActivity(), viewDataBinding!!.scannerView)
        setListeners()
        getDialogResult()
    }

    //get the table chosen in the select table dialog
    private fun getDialogResult() {
        // Registered on the activity's fragment manager under "select_table" and bound to
        // viewLifecycleOwner, so the listener is dropped when this fragment's view is destroyed.
        requireActivity().supportFragmentManager.setFragmentResultListener(
            "select_table",
            viewLifecycleOwner
        ) { requestKey, result ->
            if (toNonNullString(result.getString("selectedTable")) != "") {
                // The dialog sends the table as Gson JSON, so it is read back into a Tables object
                // here.
                val table = Gson().fromJson(
                    result.getString("selectedTable"),
                    Tables::class.java
                )
                selectedTable = table
                tableNumber = selectedTable!!.number

                // updateUi changes nothing until the restaurant answer has arrived.
                updateUi()
            }
        }
    }

    private fun setListeners() {


        codeScanner!!.setDecodeCallback {
            try {
                codeResult = it.text

                //check if result contains ,
                if (it.text.contains(",")) {
                    // Plain split keeps trailing empties: "R123,7" gives code R123 and table 7,
                    // while "R123," gives ["R123", ""] and sets tableNumber to an empty string.
                    val codeDetails = it.text.split(",")

                    //get table number if passed
                    if (codeDetails.size > 1) {
                        tableNumber = codeDetails[1]
                    }

                    //get restaurant unique code
                    restQrNumber = codeDetails[0]

                } else {
                    restQrNumber = codeResult
                }


                // Releasing the scanner stops further decodes while the request runs; onResume or
                // the end of the loading animation starts the preview again.
                codeScanner!!.releaseResources()

                // Both branches above assign restQrNumber from non-null text, so the !! holds
                // here.
                fetchDineInMenuDetails(restQrNumber!!)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The camera preview starts only once the loading animation ends, at the same moment
        // llLoading is hidden.
        viewDataBinding!!.animationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                viewDataBinding!!.llLoading.visibility = View.GONE
                codeScanner!!.startPreview()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })

    }
    override fun setupObserver() {
        // Restaurant answer: on success, checks the restaurant and either opens the table flow or
        // stops with a toast.
        dineinScanViewModel.lvGetDineinRestaurantsDetails.observe(
            this,
            EventObserver { it ->
                when (it.status) {
                    Status.SUCCESS -> {
                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }

                        //save current restaurant details in preferences
                        restaurant = it.data
                        myPreferences.saveCurrentDineinRestaurant(it.data!!)
                        // business_id comes from the answer's business and throws if business is
                        // null; the catch-free observer does not guard this.
                        business_id = restaurant!!.business!!.id

                        //save current qr code in preferences
                        myPreferences.saveQrCode(restQrNumber)

                        // The answer counts only when its id, as a string, equals
                        // Application.RESTAURANT_ID; otherwise only a toast is shown and no
                        // further requests are made.
                        if (restaurant!!.id.toString() == Application.RESTAURANT_ID) {

                            // When the answer carries a table, it is accepted only if its status
                            // equals "Vacant" ignoring case; any other status stops the flow with
                            // a toast.
                            if (restaurant!!.table != null) {
                                if (restaurant!!.table!!.table_status!!.status.equals("Vacant", true)) {
                                    selectedTable = restaurant!!.table
                                    fetchSiteSettings()
                                    updateUi()
                                } else {
                                    showToast(
                                        "Sorry!! It seems selected table is not vacant",
                                        requireActivity()
                                    )
                                }
                            } else {

                                //fetch site settings
                                fetchSiteSettings()

                                //check if a table number was already embedded in the qr code
                                if (toNonNullString(tableNumber) != "") {
                                    updateUi()
                                } else {
                                    //open tables dialog if no table selected
                                    openTablesDialog()
                                }
                            }

                        } else {
                            showToast(
                                "It seems the QR code you are scanning is not for ${
                                    getString(
                                        R.string.app_name
                                    )
                                }. Please try again with correct QR code.",
                                requireActivity()
                            )
                        }
                    }
                    Status.ERROR -> {
                        showToast(it.message, requireActivity())

                        requireActivity().runOnUiThread {
                            progressDialog.dismiss()
                        }
                    }
                    Status.LOADING -> {
                        requireActivity().runOnUiThread {
                            // Only the restaurant request shows the progress dialog; the chained
                            // requests below only dismiss it.
                            progressDialog.show()
                        }
                    }
                }
            }
        )

        dineinScanViewModel.lvGetDineinSiteSettings.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    // The list is emptied first, so a second successful load in the same fragment
                    // instance stores only the new settings.
                    siteSettings.clear()
                    siteSettings.addAll(it.data!!)
                    myPreferences.saveDineinSiteSettings(siteSettings)
                    Application.dineinSiteSettings.clear()
                    Application.dineinSiteSettings.addAll(siteSettings)

                    // Next link of the chain: settings success requests payment methods.
                    fetchPayments()
                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                Status.LOADING -> {

                }
            }
        })

        dineinScanViewModel.lvGetDineinPaymentMethods.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    // Saved both to preferences and to the Application list, which is emptied
                    // first so it holds only this answer.
                    myPreferences.saveDineinPaymentMethods(it.data!!)
                    Application.paymentMethods.clear()
                    Application.paymentMethods.addAll(it.data!!)

                    // Next link: payment success requests table statuses.
                    fetchTableStatuses()
                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                Status.LOADING -> {

                }
            }
        })

        dineinScanViewModel.lvGetDineinTableStatus.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    // Like siteSettings, this list holds only the latest answer.
                    tablesStatuses.clear()
                    tablesStatuses.addAll(it.data!!)
                    myPreferences.saveDineinTablesStatus(tablesStatuses)

                    // Next link: table statuses success requests the user list, the last step of
                    // the chain.
                    fetchUserMini()
                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                Status.LOADING -> {

                }
            }
        })

        dineinScanViewModel.lvGetDineinUserMiniList.observe(this, EventObserver {
            when (it.status) {
                Status.SUCCESS -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    userMini.clear()
                    userMini.addAll(it.data!!)
                    // Only the first user of the latest answer is saved; an empty list saves none.
                    if (userMini.isNotEmpty()) myPreferences.saveDineinUser(userMini[0])
                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                }
                Status.LOADING -> {

                }
            }
        })
    }

    /**
     * Any navigation error, such as the action not being valid from the current destination, is
     * caught and printed; the picked table returns through getDialogResult.
     */
    private fun openTablesDialog() {
        try {
            findNavController().navigate(
                DineInScanDirections.actionScanToTable()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This and the three fetches below all send "1" and the business id from
     * myPreferences.currentRestaurantDetail, throwing if that detail or its business is null.
     */
    private fun fetchUserMini() {
        dineinScanViewModel.executeGetDineInUserMini(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    private fun fetchTableStatuses() {
        dineinScanViewModel.executeGetTableStatus(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    private fun fetchPayments() {
        dineinScanViewModel.executeGetPaymentMethods(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }


    /**
     * First request of the chain; each success observer in setupObserver calls the next fetch in
     * turn.
     */
    private fun fetchSiteSettings() {
        dineinScanViewModel.executeGetSiteSettings(
            "1",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    /**
     * Does nothing until restaurant is set. With a known table number, the number is shown as text
     * and also written into the hidden etTableNumber, so the empty check in btnConfirmClick
     * passes; without one, the edit field is shown for typing.
     */
    private fun updateUi() {

        if (restaurant != null) {
            viewDataBinding!!.llAfterScan.visibility = View.VISIBLE
            viewDataBinding!!.llBeforeScan.visibility = View.GONE
            viewDataBinding!!.tvRestaurant.text = restaurant!!.restaurant_name
            viewDataBinding!!.tvDineInInfo.text =
                "Would you like to dine in at ${restaurant!!.restaurant_name}"


            if (toNonNullString(tableNumber) != "") {

                viewDataBinding!!.llTableNumber.visibility = View.VISIBLE
                viewDataBinding!!.etTableNumber.setText(tableNumber)
                viewDataBinding!!.etTableNumber.visibility = View.GONE
                viewDataBinding!!.tvTableNumber.text = tableNumber
            } else {
                viewDataBinding!!.llTableNumber.visibility = View.GONE
                viewDataBinding!!.etTableNumber.visibility = View.VISIBLE
            }
        }


    }

    override fun btnSubmitCodeClick() {
        try {
            codeScanner!!.releaseResources()
            // Release happens before this check, so an empty entry still leaves the scanner
            // stopped until onResume.
            if (viewDataBinding!!.etCode.text.toString().isNotEmpty()) {

                //check if result contains ,
                if (viewDataBinding!!.etCode.text.toString().contains(",")) {
                    // Unlike the scan path, trailing empty parts are dropped: "R123," gives
                    // ["R123"], leaving tableNumber unchanged, while ",5" gives an empty
                    // restaurant code and table 5.
                    val codeDetails =
                        viewDataBinding!!.etCode.text.toString().split(",".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                    //get table number if passed
                    if (codeDetails.size > 1) {
                        tableNumber = codeDetails[1]
                    }

                    //get restaurant unique code
                    restQrNumber = codeDetails[0]

                } else {
                    restQrNumber = viewDataBinding!!.etCode.text.toString()
                }
                fetchDineInMenuDetails(restQrNumber!!)
            } else {
                showToast(
                    "Please enter restaurant code",
                    requireActivity()
                )
            }

            // The button is disabled for 2000 ms after every click, empty input included; the
            // coroutine is tied to the fragment's lifecycleScope.
            viewDataBinding!!.btnCodeSubmit.isEnabled = false
            lifecycleScope.launch {
                delay(2000)
                viewDataBinding!!.btnCodeSubmit.isEnabled = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun fetchDineInMenuDetails(restaurant_code: String) {
        // The user id comes from loggedInUserDetails and the business id from
        // currentRestaurantDetail, both with !!.
        dineinScanViewModel.executeGetRestaurantsDetails(
            myPreferences.loggedInUserDetails!!.id.toString(),
            restaurant_code,
            if (toNonNullString(tableNumber) != "") tableNumber!! else "",
            myPreferences.currentRestaurantDetail!!.business!!.id.toString()
        )
    }

    override fun ivBackClick() {
        requireActivity().onBackPressed()
    }

    /**
     * No upper limit is applied to the count.
     */
    override fun ivIncreaseClick() {
        //increase guest count
        guestCount++
        viewDataBinding!!.tvGuestCount.text = guestCount.toString()
    }

    override fun ivDecreaseClick() {
        //decrease guest count
        if (guestCount > 1) {
            guestCount--
            viewDataBinding!!.tvGuestCount.text = guestCount.toString()
        }
    }

    override fun btnConfirmClick() {
        try {

            // The cart and order tables are cleared again on the same kind of background thread as
            // in setupUI, before the table check.
            Thread {
                Application.appDatabase!!.dineinCartItemDao()!!.nukeTable()
                Application.appDatabase!!.orderItemDao()!!.nukeTable()
            }.start()

            //check a table number is entered
            if (toNonNullString(viewDataBinding!!.etTableNumber.text.toString()) == "") {

                showToast(
                    "Please enter table number",
                    requireActivity()
                )

            } else {
                if (dinein_history.equals("", true)) {
                    // Arguments are the restaurant code, the shown table number, the selected
                    // table's id, the guest count, 0, false and the restaurant id;
                    // restQrNumber.toString() turns a null code into "null".
                    findNavController().navigate(
                        DineInScanDirections.actionScanToHome(
                            restQrNumber.toString(),
                            viewDataBinding!!.tvTableNumber.text.toString(),
                            selectedTable!!.id.toString(),
                            guestCount,
                            0, false,
                            restaurant!!.id.toString()
                        )
                    )
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // Restarts the preview after release in a decode, a submit or onPause.
            codeScanner!!.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        super.onPause()
        try {
            // Frees the camera while the fragment is paused; onResume restarts it.
            codeScanner!!.releaseResources()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
