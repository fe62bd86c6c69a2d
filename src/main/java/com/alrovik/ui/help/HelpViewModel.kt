/*
 * Loads the help screen's chat counts and FAQ categories through HelpRepo, each started by an
 * execute method that sets a trigger LiveData, and re-enables FaqAdapter rows after a row tap.
 */
package com.alrovik.ui.help

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.adapter.FaqAdapter
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.ChatCountRespoce
import com.alrovik.data.model.FAQCategory
import com.alrovik.data.network.repo.HelpRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.delay
import javax.inject.Inject

@HiltViewModel
class HelpViewModel @Inject constructor(private val helpRepo: HelpRepo) : BaseViewModel<HelpNavigator>() {

    // unread counts of the support chat and the order chats
    private var countArgs = emptyList<String>()
    private val _tagAllChatCount = MutableLiveData<Boolean>()

    fun executeAllChatCount(userId: String, restaurantId: String) {
        // countArgs must be set before the trigger, because setValue dispatches at once to an
        // active observer and the switchMap lambda reads countArgs at that moment.
        countArgs = listOf(userId, restaurantId)
        _tagAllChatCount.value = true
    }

    /**
     * The trigger is always true, so the arguments travel in countArgs; the lambda never runs
     * before executeAllChatCount, so the empty list is never indexed.
     */
    val lvGetAllChatCount: LiveData<Resource<ChatCountRespoce>> =
        _tagAllChatCount.switchMap { helpRepo.callAllChatCount(countArgs[0], countArgs[1]) }

    // FAQ categories
    private val _tagHelpCategories = MutableLiveData<Boolean>()

    fun executeHelpCategories() {
        _tagHelpCategories.value = true
    }

    val lvGetHelpCategories: LiveData<Resource<java.util.ArrayList<FAQCategory>>> =
        _tagHelpCategories.switchMap { helpRepo.callHelpCategories() }

    // After a row opened its screen, rows take taps again a moment later (double-tap guard).
    suspend fun onItemClickFaqCoroutine() = enableRowsLater()
    suspend fun onItemClickRecentOrderCoroutine() = enableRowsLater()
    suspend fun onItemClickChatCoroutine() = enableRowsLater()

    /**
     * delay suspends without blocking; if the caller's scope is cancelled during the wait,
     * FaqAdapter.enable is left as it was.
     */
    private suspend fun enableRowsLater() {
        delay(1000)
        FaqAdapter.enable = true
    }
}
