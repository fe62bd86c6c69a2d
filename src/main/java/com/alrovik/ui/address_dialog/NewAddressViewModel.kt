package com.alrovik.ui.address_dialog

import com.alrovik.data.network.repo.AddressRepo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** The new-address screen makes the same calls as the address dialog. */
@HiltViewModel
class NewAddressViewModel @Inject constructor(addressRepo: AddressRepo) : AddressViewModel(addressRepo)
