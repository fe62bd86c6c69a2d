package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

/** The address book and the postcode lookup. Null fields of a form are left out of the request. */
class AddressRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * The status is sent as given, next to the user and restaurant ids.
     */
    fun callGetAddressList(userId: String, restaurantId: String, status: String) =
        call(apiService.getAddressList(userId, restaurantId, status))

    fun callSaveAddress(fields: Map<String, String?>) = call(apiService.saveAddress(present(fields)))

    fun callUpdateAddress(addressBookId: String, fields: Map<String, String?>) =
        call(apiService.updateAddress(addressBookId, present(fields)))

    fun callSearchPostcode(postcode: String) = call(apiService.searchPostcode(postcode))

    /**
     * Drops null entries so blank form fields are left out. The !! cannot throw because nulls are
     * filtered first. Example: {a="1", b=null} sends {a="1"}.
     */
    private fun present(fields: Map<String, String?>): Map<String, String> =
        fields.filterValues { it != null }.mapValues { it.value!! }
}
