/*
 * Runs the address requests through AddressRepo, using one pattern per request. An execute
 * function stores its arguments in private fields and then sets a Boolean trigger. The public
 * LiveData switchMaps that trigger to a repository call that reads those fields. The calls
 * therefore run only while the LiveData is observed, and each execute call runs the repository
 * function again, even with the same arguments. The click functions forward to the navigator and
 * do nothing while it is null.
 */
package com.alrovik.ui.address_dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.Address
import com.alrovik.data.model.Postcode
import com.alrovik.data.network.repo.AddressRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
open class AddressViewModel @Inject constructor(private val addressRepo: AddressRepo) : BaseViewModel<AddressNavigator>() {

    // address list
    private var listArgs = Triple("", "", "")
    private val _tagGetAddressList = MutableLiveData<Boolean>()

    fun executeGetAddressList(userId: String, restaurantId: String, status: String) {
        // Arguments are stored before the trigger is set because the switchMap lambda reads them
        // when the trigger fires. If several calls come before anything observes, only the last
        // arguments are used.
        listArgs = Triple(userId, restaurantId, status)
        // Setting value must happen on the main thread.
        _tagGetAddressList.value = true
    }

    val lvGetAddressList: LiveData<Resource<List<Address>>> =
        _tagGetAddressList.switchMap { addressRepo.callGetAddressList(listArgs.first, listArgs.second, listArgs.third) }

    // postcode lookup
    private var postcode = ""
    private val _tagSearchPostcode = MutableLiveData<Boolean>()

    fun executeSearchPostcode(postcode: String) {
        this.postcode = postcode
        _tagSearchPostcode.value = true
    }

    val lvGetPostcode: LiveData<Resource<Postcode>> =
        _tagSearchPostcode.switchMap { addressRepo.callSearchPostcode(postcode) }

    // save a new address
    private var saveFields: Map<String, String?> = emptyMap()
    private val _tagSaveAddress = MutableLiveData<Boolean>()

    fun executeSaveAddress(map: MutableMap<String, String?>) {
        // toMap copies the caller's map, so changing that map afterwards does not alter the
        // pending request.
        saveFields = map.toMap()
        _tagSaveAddress.value = true
    }

    val lvSaveAddress: LiveData<Resource<Address>> =
        _tagSaveAddress.switchMap { addressRepo.callSaveAddress(saveFields) }

    // update an address of the book
    private var updateId = ""
    private var updateFields: Map<String, String?> = emptyMap()
    private val _tagUpdateAddress = MutableLiveData<Boolean>()

    fun executeUpdateAddress(addressBookId: String, map: MutableMap<String, String?>) {
        updateId = addressBookId
        updateFields = map.toMap()
        _tagUpdateAddress.value = true
    }

    val lvUpdateAddress: LiveData<Resource<Address>> =
        _tagUpdateAddress.switchMap { addressRepo.callUpdateAddress(updateId, updateFields) }

    // clicks of the layout
    fun addAddress() = navigator?.addAddress()
    fun confirmClick() = navigator?.confirmClick()
    fun cancelClick() = navigator?.cancelClick()
    fun btnsearchPostcode() = navigator?.btnsearchPostcode()
}
