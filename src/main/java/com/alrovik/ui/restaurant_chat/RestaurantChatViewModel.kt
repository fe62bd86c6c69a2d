/*
 * Fetches the restaurant chat's messages and sends new ones through ChatRepo. A fetch passes its
 * query as a string map. A send packs its text arguments into a map with fixed keys, sent beside
 * an optional file.
 */
package com.alrovik.ui.restaurant_chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.Message
import com.alrovik.data.network.repo.ChatRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject

/** The restaurant chat's server calls: execute* stores the arguments and triggers lv*. */
@HiltViewModel
class RestaurantChatViewModel @Inject constructor(private val chatRepo: ChatRepo) : BaseViewModel<RestaurantChatNavigator>() {

    // history (all, or after last_id)
    private val _tagGetAllMessages = MutableLiveData<Boolean>()
    /**
     * Read with !! in the lambda, so it must be set before the tag, as executeGetAllMessages does.
     */
    private val _query = MutableLiveData<HashMap<String, String>>()

    fun executeGetAllMessages(map: HashMap<String, String>) {
        _query.value = map
        _tagGetAllMessages.value = true
    }

    val lvGetAllMessages: LiveData<Resource<ArrayList<Message>>> =
        _tagGetAllMessages.switchMap { chatRepo.callGetRestaurantChat(_query.value!!) }

    // send a message (text, or an image / voice file)
    private val _tagSendMessages = MutableLiveData<Boolean>()
    private val _fields = MutableLiveData<Map<String, String>>()
    /**
     * Holds null for a message without a file; the lambda passes it on without !!, unlike _fields.
     */
    private val _file = MutableLiveData<File?>()

    fun executeSendMessages(customerId: String, orderId: String, restaurantId: String, admin: String, message: String,
                            isAttach: String, status: String, file: File?) {
        // The keys are the names the repository receives, and each call replaces the previous
        // message's map with a new one.
        _fields.value = mapOf("customer_id" to customerId, "order_id" to orderId, "restaurant_id" to restaurantId,
            "admin" to admin, "message" to message, "is_attach" to isAttach, "status" to status)
        _file.value = file
        _tagSendMessages.value = true
    }

    val lvSendMessages: LiveData<Resource<Message>> =
        _tagSendMessages.switchMap { chatRepo.callSendRestaurantMessage(_fields.value!!, _file.value) }
}
