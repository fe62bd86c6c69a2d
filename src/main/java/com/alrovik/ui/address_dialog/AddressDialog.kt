/*
 * A bottom-sheet dialog where a logged-in user picks an address from their address book, or enters
 * a new one or edits an existing one, and the chosen or saved address is broadcast locally. The
 * arguments decide the mode: a hideList flag shows the form alone, and a saved_address JSON turns
 * the form into an edit of that address. A form confirm validates the fields and looks up the
 * postcode through the view model. The lookup observer fills the fields and, when moveNext is set,
 * calls saveAddress. The save and update observers either reload the list to check whether the
 * address is deliverable, or broadcast the result straight away. In list mode the broadcast is
 * "cart_address" with the cancellable flag, and with hideList it is "address_data".
 */
package com.alrovik.ui.address_dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.adapter.CheckoutEligibleAddressAdapter
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Address
import com.alrovik.data.model.Header
import com.alrovik.data.model.Postcode
import com.alrovik.databinding.DialogAddressBinding
import com.alrovik.interfaces.RecyclerViewItemClickListener
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseBottomSheetFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint
import java.util.regex.Pattern

/**
 * Hilt generates the superclass Hilt_AddressDialog, and the dialog also acts as the
 * AddressNavigator that the view model calls back.
 */
@AndroidEntryPoint(BaseBottomSheetFragment::class)
class AddressDialog :
    Hilt_AddressDialog<DialogAddressBinding, AddressViewModel>(), AddressNavigator {

    /**
     * Read from the arguments and only forwarded as an extra on the "cart_address" broadcast; the
     * dialog itself is always made non-cancelable in setupUI.
     */
    private var cancellable: Boolean? = null
    /**
     * When true the list is never fetched, only the form is shown, and results are broadcast as
     * "address_data" instead of "cart_address".
     */
    private var hideList = false
    /**
     * Restaurant id from the arguments; it is sent as restaurant_id, and in edit mode its presence
     * decides whether resid is copied from the saved address.
     */
    private var res_id: String? = null
    /**
     * Set when the user opens the new-address tab, or when a list load fails while no addresses
     * are held; after the next list refresh it makes the observer act on the just-saved address.
     */
    private var newAddressClick = false

    private var addressAdapter: CheckoutEligibleAddressAdapter? = null
    /**
     * Last successful list response; its emptiness on a later list error decides whether the form
     * is forced open.
     */
    private val addresses = ArrayList<Address>()
    /**
     * Both partitions are cleared and refilled on each list success, so they always reflect the
     * latest response.
     */
    private var deliverableAddress = ArrayList<Address>()
    private var nonDeliverableAddress = ArrayList<Address>()

    /**
     * Server copy of the last saved or updated address; its id is matched against the
     * non-deliverable entries after the list reloads.
     */
    private var responceSavedAddress: Address? = null

    /**
     * Starts as the stored current address; replaced by a tap in the list or by a save in hideList
     * mode, and broadcast by the list confirm button.
     */
    private var selectedAddress: Address? = null

    /**
     * Backing list handed to the adapter by reference, so it is cleared and refilled in place and
     * then announced with notifyDataSetChanged; it holds Address items and at most one Header.
     */
    private val feed = ArrayList<Any>()
    /**
     * Result of the last postcode lookup whose post_code was not blank; a form confirm compares
     * the entered postcode with it to skip a second lookup.
     */
    private var searchedPostcode: Postcode? = null
    private val addressViewModel: AddressViewModel by viewModels()
    /**
     * Set by a form confirm that must look the postcode up first, so the lookup observer goes on
     * to validate and save.
     */
    private var moveNext = false
    /**
     * Address passed in as JSON; when non-null the form is prefilled from it and saving becomes an
     * update of its address book entry.
     */
    private var savedAddress: Address? = null

    /**
     * Setting the navigator here lets view-model callbacks such as cancelClick and
     * btnsearchPostcode reach this dialog.
     */
    override fun getViewModel(): AddressViewModel
        {
            addressViewModel.navigator = this
            return addressViewModel
        }

    override fun getBindingVariable(): Int
        = 6

    override fun getLayoutId(): Int
        = R.layout.dialog_address

    /**
     * The arguments are read before setAdapters and updateAddress, because updateAddress prefills
     * from savedAddress.
     */
    override fun setupUI() {
        if (requireActivity() != null) {
            res_id = requireArguments().getString("res_id")
            cancellable = requireArguments().getBoolean("cancellable")
            hideList = requireArguments().getBoolean("hideList")
            // Gson returns null for a missing saved_address string, which leaves the dialog in
            // new-address mode.
            savedAddress =
                Gson().fromJson(requireArguments().getString("saved_address"), Address::class.java)
        }

        // Back press and outside touches are ignored, so only the explicit dismiss() calls close
        // the sheet.
        dialog!!.setCancelable(false)

        setAdapters()
        setListeners()
        updateAddress()

        // Form-only mode: the list, its tabs and the list fetch are skipped.
        if (hideList) {
            viewDataBinding!!.appBarLayout.visibility = View.INVISIBLE
            viewDataBinding!!.tvTitle.visibility = View.VISIBLE
            viewDataBinding!!.rlAddressList.visibility = View.GONE
            viewDataBinding!!.llNewAddress.visibility = View.VISIBLE
        } else {
            // The list request needs the logged-in user's id, so without a login only a toast is
            // shown.
            if (myPreferences!!.loggedInUserDetails != null) {
                fetchAddress()
            } else {
                showToast("Please login first", requireActivity())
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateAddress() {
        savedAddress?.let{
            viewDataBinding!!.etPostcode.setText(it.zipcode)
            viewDataBinding!!.etFlatNo.setText(it.flat_no)
            // The stored address is the street and the city joined at its last comma (saveAddress).
            viewDataBinding!!.etStreet.setText(it.address?.substringBeforeLast(","))
            // With "12 High St,London" the street field gets "12 High St" and the city gets
            // "London"; with no comma the whole text goes to the street and the city is blank.
            viewDataBinding!!.etCity.setText(it.address?.substringAfterLast(",", ""))
            // Puts the cursor at the end of the prefilled house number.
            viewDataBinding!!.etFlatNo.setSelection(viewDataBinding!!.etFlatNo.text.length)
            if(it.title.equals("home",true)){
                viewDataBinding!!.rbHome.isChecked = true
            } else if(it.title.equals("work",true)){
                viewDataBinding!!.rbWork.isChecked = true
            } else {
                viewDataBinding!!.rbOther.isChecked = true
            }
        }
    }

    private fun setListeners() {
        // Both confirm buttons go through confirmAddress, and the view passed in picks the list
        // branch or the form branch.
        viewDataBinding!!.tvAddressConfirm.setOnClickListener { confirmAddress(viewDataBinding!!.tvAddressConfirm) }

        viewDataBinding!!.tvConfirmNewAddress.setOnClickListener { confirmAddress(viewDataBinding!!.tvConfirmNewAddress) }

        // Address-book and new-address tabs swap the list and the form, along with their underline
        // views.
        viewDataBinding!!.tvAddressBook.setOnClickListener {
            viewDataBinding!!.rlAddressList.visibility = View.VISIBLE
            viewDataBinding!!.llNewAddress.visibility = View.GONE
            viewDataBinding!!.bookView.visibility = View.VISIBLE
            viewDataBinding!!.newView.visibility = View.GONE
        }

        viewDataBinding!!.tvNewAddress.setOnClickListener {
            newAddressClick = true
            viewDataBinding!!.rlAddressList.visibility = View.GONE
            viewDataBinding!!.llNewAddress.visibility = View.VISIBLE
            viewDataBinding!!.bookView.visibility = View.GONE
            viewDataBinding!!.newView.visibility = View.VISIBLE
        }
    }

    /**
     * List branch: broadcasts selectedAddress. Form branch: validates, then saves directly only if
     * the normalised postcode equals the last looked-up one, ignoring case. Otherwise it sets
     * moveNext and looks the postcode up, and the save then happens in updateUi. Example: "sw1a
     * 1aa" becomes "sw1a1aa" and matches a lookup result "SW1A1AA".
     */
    private fun confirmAddress(textview: View) {
        if (textview == viewDataBinding?.tvAddressConfirm) {
            val intentSpecific = Intent("address_data")
            val intentCart = Intent("cart_address")
            intentSpecific.putExtra("address", Gson().toJson(selectedAddress))
            intentCart.putExtra("address", Gson().toJson(selectedAddress))
                .putExtra("cancellable", cancellable)
            dismiss()
            // List mode talks to the cart receiver; form-only mode uses the "address_data" action.
            if (!hideList) {
                @Suppress("DEPRECATION")
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentCart)
            } else {
                @Suppress("DEPRECATION")
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentSpecific)
            }
        } else {
            CommonFunctions.hideKeyboard(requireActivity(),viewDataBinding!!.etStreet)
            CommonFunctions.hideKeyboard(requireActivity(),viewDataBinding!!.etCity)
            CommonFunctions.hideKeyboard(requireActivity(),viewDataBinding!!.etFlatNo)
            if (isValid()) {
                // All whitespace is removed first; the trim then strips any remaining control
                // characters at or below a space.
                val postCode =
                    viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "")
                        .trim { it <= ' ' }
                if (searchedPostcode != null) {
                    if (searchedPostcode!!.post_code.equals(postCode, ignoreCase = true)) {
                        saveAddress()
                    } else {
                        moveNext = true
                        searchPostcode(postCode)
                    }
                } else {
                    moveNext = true
                    searchPostcode(postCode)
                }
            }
        }
    }

    /**
     * Builds the request from the form. In edit mode the id, postcode and coordinates come from
     * savedAddress, which the lookup observer has already refreshed. In new mode they come from
     * searchedPostcode, which the confirm path ensures is set before this runs.
     */
    private fun saveAddress() {
        val address = Address()
        savedAddress?.let {
            address.page = "AddressBook"
            address.addressAction = "AddressBookEdit"
            address.addressBookId = it.id.toString()
            address.zipcode = it.zipcode
            address.latitude = it.latitude
            address.longitude = it.longitude
            // resid is copied from the saved address only when the dialog was given a res_id.
            if(res_id!=null) {
                address.resid = it.resid
            }
        } ?: kotlin.run {
            address.zipcode = searchedPostcode!!.post_code
            address.latitude = searchedPostcode!!.latitude
            address.longitude = searchedPostcode!!.longitude
        }
        // Street and city are joined at a comma, which is the form updateAddress splits again at
        // the last comma.
        address.address =
            viewDataBinding!!.etStreet.text.toString() + "," + viewDataBinding!!.etCity.text
        // The user id is left null when nobody is logged in.
        address.customer_id =
            if (myPreferences!!.loggedInUserDetails != null) myPreferences!!.loggedInUserDetails!!.id.toString() else null
        address.flat_no = viewDataBinding!!.etFlatNo.text.toString()
        // The title follows the checked radio button; with none checked the title keeps whatever
        // Address() starts with.
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbHome) {
            address.title = "Home"
        }
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbWork) {
            address.title = "Work"
        }
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbOther) {
            address.title = "Other"
        }

        // Request fields sent to the view model; restaurant_id comes from the arguments and may be
        // null.
        val map: MutableMap<String, String?> = HashMap()
        map["address"] = address.address
        map["user_id"] = address.customer_id
        map["flat_no"] = address.flat_no
        map["title"] = address.title
        map["zipcode"] = address.zipcode
        map["latitude"] = address.latitude
        map["longitude"] = address.longitude
        map["restaurant_id"] = res_id
        // A new address is created; an edit is sent as an update keyed by the address book id, and
        // nothing is sent if that id is null.
        if (savedAddress == null) {
            addressViewModel.executeSaveAddress(map)
        } else {
            address.addressBookId?.let {
                addressViewModel.executeUpdateAddress(it, map)
            }
        }

    }

    /**
     * Checks the fields in a fixed order: postcode, street, city, then house number. The first
     * failure returns false, and all old field errors are cleared first. The postcode and the
     * "valid" checks use toasts, while the empty street, city and house-number cases set a field
     * error and take focus.
     */
    private fun isValid(): Boolean {
        viewDataBinding!!.etFlatNo.error = null
        viewDataBinding!!.etPostcode.error = null
        viewDataBinding!!.etStreet.error = null
        viewDataBinding!!.etCity.error = null

        val postCode =
            viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }
        if (Validators.isNullOrEmpty(postCode)) {
            showToast("Please enter postcode", requireActivity())
            return false
        }

        val streetLine = viewDataBinding!!.etStreet.text.toString()
        if (Validators.isNullOrEmpty(streetLine.trim { it <= ' ' })) {
            viewDataBinding!!.etStreet.error = "Please enter street"
            viewDataBinding!!.etStreet.requestFocus()
            return false
        } else {
            val st = streetLine.replace("\\s+".toRegex(), "").trim { it <= ' ' }
            // The street needs at least three non-whitespace characters; "A 1" becomes "A1" and
            // fails.
            if (st.length < 3) {
                showToast("Please enter valid street", requireActivity())
                return false
            } else {
                val street = streetLine.trim { it <= ' ' }
                // Pattern.matches must match the whole trimmed text, so only a street made
                // entirely of symbols such as "--!" is rejected; "A-1" passes.
                return if (Pattern.matches("[^a-zA-Z0-9 ]+", street)) {
                    showToast("Please enter valid street", requireActivity())
                    false
                } else {
                    if (Validators.isNullOrEmpty(viewDataBinding!!.etCity.text.toString().trim { it <= ' ' })) {
                        viewDataBinding!!.etCity.error = "Please enter city"
                        viewDataBinding!!.etCity.requestFocus()
                        false
                    } else {
                        val city =
                            viewDataBinding!!.etCity.text.toString().replace("\\s+".toRegex(), "")
                                .trim { it <= ' ' }
                        // Same length rule for the city: "L A" becomes "LA", which is too short.
                        if (city.length < 3) {
                            showToast("Please enter valid city", requireActivity())
                            false
                        } else {
                            if (Validators.isNullOrEmpty(viewDataBinding!!.etFlatNo.text.toString().trim { it <= ' ' })) {
                                viewDataBinding!!.etFlatNo.error = "Please enter house number/name"
                                viewDataBinding!!.etFlatNo.requestFocus()
                                return false
                            }
                            true
                        }
                    }
                }
            }
        }
    }

    /**
     * selectedAddress defaults to the stored current address. The adapter shares the feed list,
     * and a tap on a row stores that address as current, closes the sheet and broadcasts it
     * straight away without the confirm button.
     */
    private fun setAdapters() {
        if (myPreferences!!.currentAddress != null) {
            selectedAddress = myPreferences!!.currentAddress
        }
        addressAdapter =
            CheckoutEligibleAddressAdapter(
                feed,
                myPreferences!!.currentAddress,
                true,
                object : RecyclerViewItemClickListener {
                    override fun onItemClick(position: Int, data: Any?) {
                        selectedAddress = data as Address
                        myPreferences?.saveCurrentAddress(selectedAddress)

                        val intentSpecific = Intent("address_data")
                        val intentCart = Intent("cart_address")
                        intentSpecific.putExtra("address", Gson().toJson(selectedAddress))
                        intentCart.putExtra("address", Gson().toJson(selectedAddress))
                            .putExtra("cancellable", cancellable)
                        dismiss()
                        // The same mode choice of broadcast as confirmAddress.
                        if (!hideList) {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentCart)
                        } else {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity())
                                .sendBroadcast(intentSpecific)
                        }
                    }
                }
            )

        viewDataBinding!!.rvAddress.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        viewDataBinding!!.rvAddress.adapter = addressAdapter
    }

    /**
     * Without a stored current restaurant no request is made and the list stays empty.
     */
    private fun fetchAddress() {
        val restaurant = myPreferences!!.currentRestaurantDetail
        if (restaurant != null) {
            val restaurantId = restaurant.id
            addressViewModel.executeGetAddressList(
                myPreferences!!.loggedInUserDetails!!.id.toString(),
                restaurantId.toString(),
                "1"
            )
        }
    }

    /**
     * Observes four view-model streams: the address list, the postcode lookup, the save and the
     * update. The save and update results lead back into the list stream through
     * checkWithDeliverableAddresses.
     */
    override fun setupObserver() {
        addressViewModel.lvGetAddressList.observe(this) { resource ->
            when (resource.status) {
                Status.LOADING -> progressDialog.show()
                Status.SUCCESS -> {
                    progressDialog.dismiss()
                    addresses.clear()
                    addresses.addAll(resource.data!!)

                    // Updating Feed Data
                    feed.clear()
                    deliverableAddress.clear()
                    nonDeliverableAddress.clear()

                    viewDataBinding?.let{
                        CommonFunctions.hideKeyboard(requireActivity(),it.etPostcode)
                    }

                    // Only entries whose status is "true" or "1" are kept; the ones marked
                    // out_of_delivery go after a Header. Example: A deliverable, B out_of_delivery
                    // and C with status "0" give a feed of A, Header, B.
                    for (address in addresses) {
                        if (address.status.equals("true", ignoreCase = true)
                            || address.status.equals("1", ignoreCase = true)) {
                            if (address.delivery_status.equals("out_of_delivery", ignoreCase = true)) {
                                nonDeliverableAddress.add(address)
                            } else {
                                deliverableAddress.add(address)
                            }
                        }
                    }
                    if (deliverableAddress.size > 0) {
                        feed.addAll(deliverableAddress)
                    }
                    if (nonDeliverableAddress.size > 0) {
                        feed.add(Header())
                        feed.addAll(nonDeliverableAddress)

                        // After a new-address save, if the saved address is among the
                        // non-deliverable ones: an edit is still broadcast, while a new address
                        // closes the sheet with a toast. Either way the observer returns before
                        // the adapter refresh.
                        if(newAddressClick) {
                            for(ndA in nonDeliverableAddress) {
                                if(ndA.id == responceSavedAddress!!.id) {
                                    if(savedAddress != null) {
                                        sendNewAddressData()
                                        return@observe
                                    } else {
                                        dismiss()
                                        showToast("Sorry, entered address is not deliverable", requireActivity())
                                        return@observe
                                    }
                                }
                            }
                        }
                    }

                    // A saved address that is deliverable is broadcast as soon as the list is
                    // reloaded.
                    if(newAddressClick) {
                        sendNewAddressData()
                    }
                    addressAdapter!!.notifyDataSetChanged()
                }

                Status.ERROR -> {
                    progressDialog.dismiss()
                    showToast(resource.message, requireActivity())
                    // If no address was ever loaded, the form is shown instead of an empty list,
                    // and newAddressClick is set so the next save gets the follow-up handling
                    // after the list reloads.
                    if(addresses.size==0) {
                        newAddressClick = true
                        viewDataBinding!!.rlAddressList.visibility = View.GONE
                        viewDataBinding!!.llNewAddress.visibility = View.VISIBLE
                        viewDataBinding!!.bookView.visibility = View.GONE
                        viewDataBinding!!.newView.visibility = View.VISIBLE
                    }
                }

                else ->{}
            }
        }

        addressViewModel.lvGetPostcode.observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    viewDataBinding?.let{
                        CommonFunctions.hideKeyboard(requireActivity(),it.etPostcode)
                    }
                    // A lookup counts only if post_code is not blank. The result is stored, and in
                    // edit mode its postcode and coordinates are copied into savedAddress, so the
                    // following update uses them.
                    if (toNonNullString(resource.data!!.post_code) != "") {
                        searchedPostcode = resource.data
                        myPreferences?.saveCurrentPostcode(searchedPostcode)
                        savedAddress = savedAddress?.let {
                            it.zipcode = searchedPostcode!!.post_code
                            it.latitude = searchedPostcode!!.latitude
                            it.longitude = searchedPostcode!!.longitude
                            it
                        } ?: savedAddress
                        updateUi()
                    } else {
                        // A failed lookup clears the postcode, street and city, but keeps the
                        // house number.
                        showInvalidPostcodeDialog()

                        viewDataBinding!!.etPostcode.setText(null)
                        viewDataBinding!!.etStreet.setText(null)
                        viewDataBinding!!.etCity.setText(null)
                    }
                }

                Status.ERROR -> {
                    showInvalidPostcodeDialog()

                    viewDataBinding!!.etPostcode.setText(null)
                    viewDataBinding!!.etStreet.setText(null)
                    viewDataBinding!!.etCity.setText(null)
                }

                Status.LOADING ->{}

                else ->{}
            }
        }

        // In list mode a save triggers a list reload, and the deliverability check happens in the
        // list observer. In form-only mode the saved address becomes selectedAddress and is
        // broadcast at once.
        addressViewModel.lvSaveAddress.observe(this) { listResource ->
            when (listResource.status) {
                Status.SUCCESS -> {
                    viewDataBinding?.let{
                        CommonFunctions.hideKeyboard(requireActivity(),it.etPostcode)
                        progressDialog.dismiss()
                    }
                    responceSavedAddress = listResource.data

                    if (!hideList) {
                        listResource.data?.let{
                            checkWithDeliverableAddresses(it)
                        }
                    } else {
                        selectedAddress = listResource.data
                        val intentSpecific = Intent("address_data")
                        val intentCart = Intent("cart_address")
                        intentSpecific.putExtra("address", Gson().toJson(selectedAddress))
                        intentCart.putExtra("address", Gson().toJson(selectedAddress))
                            .putExtra("cancellable", cancellable)
                        dismiss()
                        if (!hideList) {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity())
                                .sendBroadcast(intentCart)
                        } else {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity())
                                .sendBroadcast(intentSpecific)
                        }
                    }
                }

                Status.ERROR -> {
                    // The progress dialog is dismissed on the UI thread before the error toast is
                    // shown.
                    requireActivity().runOnUiThread{
                        progressDialog.dismiss()
                    }
                    showToast(listResource.message, requireActivity())
                }

                Status.LOADING ->{}

                else ->{}
            }
        }

        // Handled like a save, except that LOADING also shows the progress dialog here.
        addressViewModel.lvUpdateAddress.observe(this) { listResource ->
            when (listResource.status) {
                Status.SUCCESS -> {
                    viewDataBinding?.let{
                        CommonFunctions.hideKeyboard(requireActivity(),it.etPostcode)
                        progressDialog.dismiss()
                    }
                    responceSavedAddress = listResource.data

                    if (!hideList) {
                        listResource.data?.let{
                            checkWithDeliverableAddresses(it)
                        }
                    } else {
                        selectedAddress = listResource.data
                        val intentSpecific = Intent("address_data")
                        val intentCart = Intent("cart_address")
                        intentSpecific.putExtra("address", Gson().toJson(selectedAddress))
                        intentCart.putExtra("address", Gson().toJson(selectedAddress))
                            .putExtra("cancellable", cancellable)
                        dismiss()
                        if (!hideList) {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentCart)
                        } else {
                            @Suppress("DEPRECATION")
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentSpecific)
                        }
                    }
                }

                Status.ERROR -> {
                    requireActivity().runOnUiThread{
                        progressDialog.dismiss()
                    }
                    showToast(listResource.message, requireActivity())
                }

                Status.LOADING -> {
                    requireActivity().runOnUiThread{
                        progressDialog.show()
                    }
                }

                else ->{}
            }
        }
    }

    /**
     * Broadcasts the server's copy of the saved or updated address instead of selectedAddress,
     * using the same mode-based action choice.
     */
    private fun sendNewAddressData() {
        val intentSpecific = Intent("address_data")
        val intentCart = Intent("cart_address")
        intentSpecific.putExtra("address", Gson().toJson(responceSavedAddress))
        intentCart.putExtra("address", Gson().toJson(responceSavedAddress))
            .putExtra("cancellable", cancellable)
        dismiss()
        if (!hideList) {
            @Suppress("DEPRECATION")
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentCart)
        } else {
            @Suppress("DEPRECATION")
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intentSpecific)
        }
    }

    /**
     * Reloads the list using Application.RESTAURANT_ID, whereas fetchAddress uses the stored
     * current restaurant; the list observer then sorts the saved address by deliverability.
     */
    private fun checkWithDeliverableAddresses(newAddress: Address) {
        val loggedInUser = if (myPreferences != null) myPreferences!!.loggedInUserDetails else null
        addressViewModel.executeGetAddressList(
            loggedInUser!!.id.toString(),
            Application.RESTAURANT_ID.toString(),
            "1"
        )
    }

    /**
     * Builds a separate non-cancelable alert with a transparent window background around its own
     * layout; only its confirm view closes it.
     */
    private fun showInvalidPostcodeDialog() {
        val mAlertDialog = AlertDialog.Builder(requireActivity()).create()
        val alertWindow = mAlertDialog.window
        alertWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater = requireActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_postcode_confirmation, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tvInfo)
        val tvConfirm = dialogView.findViewById<View>(R.id.tvConfirm)
        tvTitle.text = "Invalid Postcode"
        tvInfo.text = "Please enter valid postcode"

        tvConfirm.setOnClickListener { mAlertDialog.dismiss() }
        mAlertDialog.setView(dialogView)
        mAlertDialog.setCancelable(false)
        mAlertDialog.show()
    }

    /**
     * Fills the form from the lookup. The street is joined with dependent_locality at a comma:
     * "High St" and "Soho" give "High St,Soho". After a save with the city "London", this becomes
     * "High St,Soho,London", and updateAddress splits it at the last comma back into "High
     * St,Soho" and "London".
     */
    private fun updateUi() {
        if (searchedPostcode != null) {
            var street = ""
            if (!Validators.isNullOrEmpty(searchedPostcode!!.street)
                || searchedPostcode!!.street.equals("null", ignoreCase = true)
            ) {
                street = searchedPostcode!!.street!!
                if (!Validators.isNullOrEmpty(searchedPostcode!!.dependent_locality)) {
                    street = "$street,${searchedPostcode!!.dependent_locality}"
                }
            }

            if (toNonNullString(street) == "" && toNonNullString(searchedPostcode!!.post_town) == null) {
                viewDataBinding!!.etPostcode.setText(null)
                showToast("Please Enter valid postcode", requireActivity())
            } else {
                viewDataBinding!!.etStreet.setText(street)
                viewDataBinding!!.etCity.setText(searchedPostcode!!.post_town)
                viewDataBinding!!.etPostcode.setText(searchedPostcode!!.post_code)
                viewDataBinding!!.etFlatNo.requestFocus()
            }
            // When a confirm started this lookup, the refilled form is validated and saved right
            // away.
            if (moveNext && isValid()) {
                saveAddress()
            }
        }
    }

    override fun addAddress() {}

    override fun confirmClick() {}


    /**
     * The navigator's cancel action just closes the sheet.
     */
    override fun cancelClick() {
        dismiss()
    }

    /**
     * Runs only the lookup; a save follows only when moveNext has been set by a form confirm.
     */
    override fun btnsearchPostcode() {
        viewDataBinding!!.etPostcode.error = null
        val postCode =
            viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }

        if (!Validators.isNullOrEmpty(postCode)) {
            searchPostcode(postCode)
        } else {
            viewDataBinding!!.etPostcode.error = "Please enter postcode"
            return
        }
    }

    /**
     * The result arrives asynchronously through lvGetPostcode, which is handled in setupObserver.
     */
    private fun searchPostcode(postCode: String) {
        addressViewModel.executeSearchPostcode(postCode)
    }
}
