/*
 * Collects, checks and saves a delivery address, either creating a new one or editing one passed
 * in as JSON under "saved_address". Postcode lookups go through NewAddressViewModel, and the
 * lvGetPostcode observer fills searchedPostcode and the street field. confirmClick either saves at
 * once or repeats the lookup first; in that case moveNext makes updateUi call saveAddress when the
 * lookup returns. Save and update observers either report back directly or, unless opened with
 * "hideList", first fetch the user's address list to test whether the saved address is out of
 * delivery. Confirm, cancel and not-deliverable outcomes are all sent to the caller as the
 * fragment result "new_address".
 */
package com.alrovik.ui.address_dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import com.google.gson.Gson
import com.alrovik.R
import com.alrovik.common.CommonFunctions
import com.alrovik.data.local.data_source.Status
import com.alrovik.data.model.Address
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.UserDetails
import com.alrovik.databinding.FragmentAddnewAddressBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.Validators
import com.alrovik.utils.showToast
import com.alrovik.utils.toNonNullString
import dagger.hilt.android.AndroidEntryPoint

/**
 * Much of the screen's state lives in the fields below, so event order matters. savedAddress
 * decides edit versus create mode. searchedPostcode must hold a matching lookup before a new
 * address can be saved. responceSavedAddress must be set before the address-list observer runs.
 */
@AndroidEntryPoint(BaseFragment::class)
class NewAddress : Hilt_NewAddress<FragmentAddnewAddressBinding ,NewAddressViewModel>(),AddressNavigator {
    private val newAddressViewModel: NewAddressViewModel by viewModels()

    private val addresses = ArrayList<Address>()
    /**
     * Set by confirmClick when the postcode has to be looked up first, so that updateUi then calls
     * saveAddress. It stays true once set, so any later successful lookup also leads to
     * saveAddress.
     */
    private var moveNext = false
    /**
     * Non-null means edit mode. The form is prefilled from it, saves become updates keyed by its
     * id, and successful lookups overwrite its zipcode and coordinates.
     */
    private var savedAddress: Address? = null

    /**
     * Read from the "res_id" argument. It is sent as restaurant_id with every save, and in edit
     * mode it decides whether resid is copied.
     */
    private var res_id:String?=null

    /**
     * Comes from the "hideList" argument. When true, a successful save or update is reported back
     * at once, without the deliverability check.
     */
    private var fromAddresses = false

    /**
     * Holds the latest successful lookup. The postcode watcher clears it as soon as the field text
     * no longer equals its post_code, ignoring case.
     */
    private var searchedPostcode: Postcode? = null
    /**
     * Holds the address returned by the last successful save or update. The address-list observer
     * dereferences it with !!, so the list must only be requested after it is set.
     */
    private var responceSavedAddress: Address? = null

    private var loggedInUser: UserDetails? = null
    /**
     * Attaches this fragment as navigator each time the view model is handed out, so the view
     * model can reach the AddressNavigator callbacks implemented below.
     */
    override fun getViewModel(): NewAddressViewModel {
        newAddressViewModel.navigator = this
        return newAddressViewModel
    }

    override fun getBindingVariable(): Int = 3

    override fun getLayoutId(): Int = R.layout.fragment_addnew_address

    override fun setupUI() {
        loggedInUser = myPreferences.loggedInUserDetails
        val gson = Gson()
        // When "saved_address" is absent, toString() turns the null into the text "null", which
        // Gson reads as a null Address, so the screen opens in new-address mode.
        savedAddress = gson.fromJson(arguments?.getString("saved_address").toString(), Address::class.java)
         // Arguments are read before updateAddress because it prefills the form from savedAddress.
         // requireArguments throws if the fragment has no arguments.
         res_id = requireArguments().getString("res_id")
        fromAddresses = requireArguments().getBoolean("hideList")
        updateAddress()

        viewDataBinding!!.etPostcode.setOnEditorActionListener { _, _, keyEvent ->
            if (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                if (activity != null) {
                    viewDataBinding!!.etPostcode.error = null
                    if (!Validators.isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })) {
                        searchPostcode(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })
                    } else {
                        viewDataBinding!!.etPostcode.error = "Please enter postcode"
                    }
                }
            }

            // Returning false leaves the event to the default editor handling.
            false
        }
        viewDataBinding!!.etPostcode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                if (searchedPostcode != null)
                    // The raw text is compared, spaces included. After a lookup for "LS11AB",
                    // typing "LS1 1AB" clears the lookup, so confirmClick will search again.
                    if (!searchedPostcode!!.post_code.equals(editable.toString(), true)) {
                        searchedPostcode = null
                    }

            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        })

    }

    private fun updateAddress() {
        if (savedAddress != null) {
            viewDataBinding!!.etPostcode.setText(savedAddress!!.zipcode)
            viewDataBinding!!.etFlatNo.setText(savedAddress!!.flat_no)
            // The stored address is the street and the city joined at its last comma (saveAddress).
            viewDataBinding!!.etStreet.setText(savedAddress!!.address?.substringBeforeLast(","))
            // Splitting at the last comma turns "Flat 2, High St,Leeds" into the street "Flat 2,
            // High St" and the city "Leeds". Text without a comma becomes the street in full, with
            // an empty city.
            viewDataBinding!!.etCity.setText(savedAddress!!.address?.substringAfterLast(",", ""))
            viewDataBinding!!.etFlatNo.setSelection(viewDataBinding!!.etFlatNo.text.length)
            // Titles other than home or work, compared ignoring case, select Other.
            if (savedAddress!!.title.equals("home", ignoreCase = true))
                viewDataBinding!!.rbHome.isChecked = true
            else if (savedAddress!!.title.equals("work", ignoreCase = true))
                viewDataBinding!!.rbWork.isChecked = true
            else
                viewDataBinding!!.rbOther.isChecked = true
        }

    }

    override fun setupObserver() {

        newAddressViewModel.lvGetPostcode.observe(this, {
            when (it.status) {
                Status.SUCCESS -> {

                    viewDataBinding?.let { binding ->
                        CommonFunctions.hideKeyboard(requireActivity(), binding.etPostcode)
                    }
                    // A successful response whose post_code is empty is treated as an invalid
                    // postcode. data must be non-null on SUCCESS.
                    if (toNonNullString(it.data!!.post_code) != "") {
                        searchedPostcode = it.data
                        myPreferences.saveCurrentPostcode(searchedPostcode)
                        // In edit mode saveAddress reads the zipcode and coordinates from
                        // savedAddress, so a new lookup must be copied into it to take effect.
                        if (savedAddress != null) {
                            savedAddress!!.zipcode = searchedPostcode!!.post_code
                            savedAddress!!.latitude = searchedPostcode!!.latitude
                            savedAddress!!.longitude = searchedPostcode!!.longitude
                        }
                    } else {
                        showInvalidPostcodeDialog()
                        // Clearing the postcode field also clears searchedPostcode through the
                        // watcher, so the updateUi call below does nothing.
                        viewDataBinding!!.etPostcode.setText(null)
                        viewDataBinding!!.etStreet.setText(null)
                    }
                    updateUi()
                }
                Status.ERROR -> showToast(it.message, requireActivity())
            }
        })
        newAddressViewModel.lvSaveAddress.observe(this, {
            when (it.status) {
                Status.SUCCESS -> {
                    // The progress dialog is dismissed only while the binding still exists.
                    viewDataBinding?.let { binding ->
                        CommonFunctions.hideKeyboard(requireActivity(), binding.etPostcode)
                        progressDialog.dismiss()
                    }
                    responceSavedAddress = it.data
                    // Outside the hideList flow, the saved address is checked against the delivery
                    // list before anything is reported. That answer arrives in lvGetAddressList.
                    if(!fromAddresses){
                        it.data?.let { data -> checkWithDeliverableAddresses(data) }
                    }else{
                        val bundle = Bundle()
                        bundle.putString("address", Gson().toJson(it.data))
                        bundle.putString("action", "confirm")
                        requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
                    }

                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    showToast(it.message,requireActivity())
                }

            }
        })

        // Handles results the same way as the save observer, and also shows the progress dialog
        // while loading.
        newAddressViewModel.lvUpdateAddress.observe(this, {
            when (it.status) {
                Status.LOADING -> {
                    requireActivity().runOnUiThread {
                        progressDialog.show()
                    }
                }
                Status.SUCCESS -> {
                    viewDataBinding?.let { binding ->
                        CommonFunctions.hideKeyboard(requireActivity(), binding.etPostcode)
                        progressDialog.dismiss()
                    }
                    responceSavedAddress = it.data
                    if(!fromAddresses){
                        it.data?.let { data -> checkWithDeliverableAddresses(data) }
                    }else{
                        val bundle = Bundle()
                        bundle.putString("address", Gson().toJson(it.data))
                        bundle.putString("action", "confirm")
                        requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
                    }

                }
                Status.ERROR -> {
                    requireActivity().runOnUiThread {
                        progressDialog.dismiss()
                    }
                    showToast(it.message,requireActivity())
                }

            }
        })

        newAddressViewModel.lvGetAddressList.observe(this, {
            when (it.status) {
                Status.SUCCESS -> {
                    viewDataBinding?.let { binding ->
                        CommonFunctions.hideKeyboard(requireActivity(), binding.etPostcode)
                    }

                    // Collects the addresses that are outside the delivery area
                    val nonDeliverableList = arrayListOf<Address>()
                    addresses.clear()
                    nonDeliverableList.clear()
                    addresses.addAll((it.data!!))

                    // nonDeliverableList holds only entries whose
                    // delivery_status is "out_of_delivery", compared case-insensitively.
                    for(address in addresses){
                        if(address.delivery_status.equals("out_of_delivery",true)){
                            nonDeliverableList.add(address)
                        }
                    }

                    // If the saved id matches an out-of-delivery entry, an edit or a hideList
                    // screen still confirms it. A new address instead gets a result bundle without
                    // "action", plus a toast. return@observe ends the callback so the confirm
                    // below is not also sent. Example: entries A (id 5, out_of_delivery) and B (id
                    // 7) with saved id 7 give nonDeliverableList [A]; nothing matches, so the
                    // address is confirmed.
                    if(nonDeliverableList.size > 0){
                        nonDeliverableList.forEach{
                            if(it.id.equals(responceSavedAddress!!.id)){
                                if(savedAddress != null || fromAddresses){
                                    val bundle = Bundle()
                                    bundle.putString("address", Gson().toJson(responceSavedAddress))
                                    bundle.putString("action", "confirm")
                                    requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
                                }else{
                                    requireActivity().supportFragmentManager.setFragmentResult("new_address", Bundle())
                                    showToast("Sorry, entered address is not deliverable",requireActivity())
                                }
                                return@observe
                            }

                        }
                        // Reached when no out-of-delivery entry matched. Both branches send the
                        // same confirm result.
                        val bundle = Bundle()
                        bundle.putString("address", Gson().toJson(responceSavedAddress))
                        bundle.putString("action", "confirm")
                        requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
                    }else{
                        val bundle = Bundle()
                        bundle.putString("address", Gson().toJson(responceSavedAddress))
                        bundle.putString("action", "confirm")
                        requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
                    }


                }
                // A failed list request shows the invalid-postcode dialog rather than a toast.
                Status.ERROR -> showInvalidPostcodeDialog()

            }
        })
    }

    /**
     * Built on an AlertDialog with a transparent background and a custom layout. It cannot be
     * cancelled, so only the confirm view closes it.
     */
    private fun showInvalidPostcodeDialog() {
        val dialog = AlertDialog.Builder(requireActivity()).create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        var inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var view: View = inflater.inflate(R.layout.dialog_postcode_confirmation, null)

        val tvTitle: TextView = view.findViewById<TextView>(R.id.tvTitle)
        val tvInfo: TextView = view.findViewById(R.id.tvInfo)
        val tvConfirm: View = view.findViewById(R.id.tvConfirm)
        tvTitle.text = "Invalid Postcode"
        tvInfo.text = "Please enter valid postcode"
        tvConfirm.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setView(view)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Requests the logged-in user's address list for Application.RESTAURANT_ID, so loggedInUser
     * must be non-null. The lvGetAddressList observer handles the reply and compares its entries
     * with responceSavedAddress.
     */
    private fun checkWithDeliverableAddresses(data: Address) {
        newAddressViewModel.executeGetAddressList(
            loggedInUser!!.id.toString(),
            Application.RESTAURANT_ID.toString(),
            "1"
        )

    }

    /**
     * Builds the street text from street, then dependent_locality and post_town when present, each
     * preceded by ", ". For example, "High St" with no locality and the town "Leeds" gives "High
     * St, Leeds".
     */
    private fun updateUi() {
        if (searchedPostcode != null) {
            val postCode = searchedPostcode
            val address = StringBuilder()
            address.append(postCode!!.street)
            if (!Validators.isNullOrEmpty(postCode.dependent_locality)) {
                address.append(", ").append(postCode.dependent_locality)
            }
            if (!Validators.isNullOrEmpty(postCode.post_town)) {
                address.append(", ").append(postCode.post_town)
            }
            // If the joined text is empty, the postcode field is cleared, which drops the lookup
            // (the postcode watcher), so moveNext leads to no save.
            if (toNonNullString(address.toString()) != "") {
                viewDataBinding!!.etStreet.setText(address.toString())
                // Writing the looked-up post_code back makes the field equal to searchedPostcode,
                // so the watcher keeps the lookup.
                viewDataBinding!!.etPostcode.setText(postCode.post_code)
                viewDataBinding!!.etFlatNo.requestFocus()
            } else {
                viewDataBinding!!.etPostcode.setText(null)
                showToast("Please Enter valid postcode", requireActivity())
            }
            // searchedPostcode is checked again because the else branch may have just cleared it
            // through the watcher.
            if (moveNext && searchedPostcode != null) {
                saveAddress()
            }
        }

    }

    /**
     * Edit mode takes the postcode and coordinates from savedAddress, which lookups refresh.
     * Create mode takes them from searchedPostcode, which must then be non-null.
     */
    private fun saveAddress() {
        val address = Address()
        if (savedAddress != null) {
            address.page = "AddressBook"
            address.addressAction = "AddressBookEdit"
            address.addressBookId = savedAddress!!.id.toString()
            address.zipcode = savedAddress!!.zipcode
            address.latitude = savedAddress!!.latitude
            address.longitude = savedAddress!!.longitude
            if(res_id != null){
                address.resid = savedAddress!!.resid
            }
        } else {
            address.zipcode = searchedPostcode!!.post_code
            address.latitude = searchedPostcode!!.latitude
            address.longitude = searchedPostcode!!.longitude
        }

        // Street and city are joined with a bare comma so updateAddress can split them at the last
        // comma: "12 High St" and "Leeds" become "12 High St,Leeds".
        address.address =
            viewDataBinding!!.etStreet.text.toString() + "," + viewDataBinding!!.etCity.text
        address.customer_id = loggedInUser?.id.toString()
        address.flat_no = viewDataBinding!!.etFlatNo.text.toString()
        // If no radio button is checked, title keeps whatever value Address() starts with.
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbHome)
            address.title = "Home"
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbWork)
            address.title = "Work"
        if (viewDataBinding!!.rgAddressTitle.checkedRadioButtonId == R.id.rbOther)
            address.title = "Other"


        val map = HashMap<String, String?>()

        map.put("address",address.address)
        map.put("user_id",address.customer_id)
        map.put("flat_no",address.flat_no)
        map.put("title",address.title)
        map.put("zipcode",address.zipcode)
        map.put("latitude",address.latitude)
        map.put("longitude",address.longitude)
        // res_id may be null, in which case restaurant_id is sent as null.
        map.put("restaurant_id",res_id)

        if(savedAddress==null){
            newAddressViewModel.executeSaveAddress(map)
        }else{
            // addressBookId is always set in edit mode above, so the update request runs whenever
            // savedAddress is non-null.
            address.addressBookId?.let { newAddressViewModel.executeUpdateAddress(it, map) }
        }

    }

    /**
     * Reports a cancel, with no address in the bundle.
     */
    override fun cancelClick() {
        val bundle = Bundle()
        bundle.putString("action", "cancel")
        requireActivity().supportFragmentManager.setFragmentResult("new_address", bundle)
    }

    override fun confirmClick() {
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etStreet)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etCity)
        CommonFunctions.hideKeyboard(requireActivity(), viewDataBinding!!.etFlatNo)

        if (isValid()) {
            // A new lookup is needed when editing with a postcode that differs from the saved one,
            // ignoring case and whitespace, or when creating without a current lookup. For
            // example, a saved "LS11AB" and the field "ls1 1ab" compare equal, so the address is
            // saved at once.
            if ((savedAddress != null && !savedAddress!!.zipcode.equals(
                    viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }, true
                ))
                || (savedAddress == null && searchedPostcode == null)
            ) {
                moveNext = true
                searchPostcode(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })
            }else{
                saveAddress()
            }

        }
    }

    /**
     * Checks run in the order postcode, street, city, house number, and stop at the first failure.
     * Lengths are counted after removing all whitespace, so "A B" counts as 2 and fails the
     * three-character minimum. Empty street, city or house fields get a field error and focus;
     * too-short values and postcode problems only show a toast.
     */
    private fun isValid(): Boolean {
        viewDataBinding!!.etFlatNo.error = null
        viewDataBinding!!.etPostcode.error = null
        viewDataBinding!!.etStreet.error = null
        if (Validators.isNullOrEmpty(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })) {
            showToast("Please enter postcode",requireActivity())
            return false
        }else if(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }.length < 3){
            showToast("Please valid postcode",requireActivity())
            return false
        } else if (Validators.isNullOrEmpty(viewDataBinding!!.etStreet.text.toString().trim())) {
            viewDataBinding!!.etStreet.error = "Please enter street"
            viewDataBinding!!.etStreet.requestFocus()
            return false
        }else if(viewDataBinding!!.etStreet.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }.length < 3){
            showToast("Please valid street",requireActivity())
            return false
        } else if (Validators.isNullOrEmpty(viewDataBinding!!.etCity.text.toString().trim())) {
            viewDataBinding!!.etCity.error = "Please enter city"
            viewDataBinding!!.etCity.requestFocus()
            return false
        }else if(viewDataBinding!!.etCity.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }.length < 3){
            showToast("Please valid city",requireActivity())
            return false
        } else if (Validators.isNullOrEmpty(viewDataBinding!!.etFlatNo.text.toString().trim())) {
            viewDataBinding!!.etFlatNo.error = "Please enter house number/name"
            viewDataBinding!!.etFlatNo.requestFocus()
            return false
        }

        return true
    }

    override fun addAddress() {
    }

    /**
     * Runs the same lookup as ENTER in the postcode field. It does not set moveNext, so it only
     * fills the form.
     */
    override fun btnsearchPostcode() {
        viewDataBinding!!.etPostcode.error = null
        if (!Validators.isNullOrEmpty(
                viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' }
            )
        ) {
            searchPostcode(viewDataBinding!!.etPostcode.text.toString().replace("\\s+".toRegex(), "").trim { it <= ' ' })
        } else {
            viewDataBinding!!.etPostcode.error = "Please enter postcode"
        }
    }

    /**
     * The lookup result comes back through the lvGetPostcode observer.
     */
    private fun searchPostcode(postCode: String) {
        newAddressViewModel.executeSearchPostcode(postCode)
    }


}
