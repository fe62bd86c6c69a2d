/*
 * Fetches a user's saved cards from CreditRepo: executeGetCards sets the user id, and lvGetCards
 * makes the call through switchMap while observed.
 */
package com.alrovik.ui.wallet

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.SavedCard
import com.alrovik.data.network.repo.CreditRepo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class WalletViewModel @Inject constructor(private val creditRepo: CreditRepo) : ViewModel() {

    private val _userId = MutableLiveData<String>()

    fun executeGetCards(userId: String) {
        _userId.value = userId
    }

    /**
     * The second argument is passed as the fixed string "1"; each new user id starts a new call.
     */
    val lvGetCards: LiveData<Resource<List<SavedCard>>> = _userId.switchMap { creditRepo.callSavedCards(it, "1") }
}
