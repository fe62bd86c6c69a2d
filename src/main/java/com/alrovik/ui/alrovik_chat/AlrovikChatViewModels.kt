/*
 * Runs the support chat's five server calls in one way. Each execute method first stores its
 * arguments in private LiveData fields, then sets a Boolean trigger. The matching lv LiveData
 * switchMaps on that trigger, reads the stored fields and asks ChatRepo. Storing before triggering
 * matters, because the switchMap reads those fields with !! when the trigger fires. Setting a
 * trigger again swaps in a fresh repo call. The calls use setValue, so they must be made on the
 * main thread.
 */
package com.alrovik.ui.alrovik_chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import com.alrovik.data.local.data_source.Resource
import com.alrovik.data.model.ChatMainQuestion
import com.alrovik.data.model.ChatMiniOrders
import com.alrovik.data.model.Message
import com.alrovik.data.network.repo.ChatRepo
import com.alrovik.ui.base.BaseViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject

/** The support chat's server calls: execute* stores the arguments and triggers lv*. */
@HiltViewModel
class AlrovikChatViewModels @Inject constructor(private val chatRepo: ChatRepo) : BaseViewModel<AlrovikChatNavigator>() {

    /**
     * Shared by the general-question, mini-order and order-question requests. Suppose an lv is
     * first observed only after another of those execute methods has run. Its switchMap then reads
     * that newer user id.
     */
    private val _userId = MutableLiveData<String>()

    // history (all, or after last_id)
    private val _tagGetAllChat = MutableLiveData<Boolean>()
    /**
     * Set by executeGetAllChat just before the trigger, so the !! read in lvGetAllChat finds a
     * value.
     */
    private val _chatQuery = MutableLiveData<HashMap<String, String>>()

    fun executeGetAllChat(map: HashMap<String, String>) {
        _chatQuery.value = map
        _tagGetAllChat.value = true
    }

    val lvGetAllChat: LiveData<Resource<List<Message>>> =
        _tagGetAllChat.switchMap { chatRepo.callGetAllChat(_chatQuery.value!!) }

    // the questions of a page (the general question)
    private val _tagGetGeneralQuestion = MutableLiveData<Boolean>()
    private val _page = MutableLiveData<String>()

    /**
     * Stores the page and user before the trigger, in that order, so lvGetGeneralQuestion reads
     * both.
     */
    fun executeGetGeneralQuestion(page: String, userId: String) {
        _page.value = page
        _userId.value = userId
        _tagGetGeneralQuestion.value = true
    }

    val lvGetGeneralQuestion: LiveData<Resource<List<ChatMainQuestion>>> =
        _tagGetGeneralQuestion.switchMap { chatRepo.callChatQuestions(_page.value!!, _userId.value!!) }

    // send a message (text, or an image / voice file)
    private val _tagSendMessage = MutableLiveData<Boolean>()
    private val _sendFields = MutableLiveData<Map<String, String>>()
    private val _file = MutableLiveData<File?>()

    /**
     * A null message is sent as "", so the fields map never holds null. The file stays nullable
     * and reaches the repo unchanged; for example, a text-only send passes file = null.
     */
    fun executeSendMessagesToAlrovik(userId: String, admin: String, message: String?, isAttach: String, status: String, file: File?) {
        _sendFields.value = mapOf("user_id" to userId, "admin" to admin, "message" to (message ?: ""),
            "is_attach" to isAttach, "status" to status)
        _file.value = file
        _tagSendMessage.value = true
    }

    /**
     * _file is read without !!, because a missing file is a valid request and _file.value may be
     * null.
     */
    val lvSendMessagesToAlrovik: LiveData<Resource<Message>> =
        _tagSendMessage.switchMap { chatRepo.callSendMessageToAlrovik(_sendFields.value!!, _file.value) }

    // the user's recent orders
    private val _tagGetMiniOrders = MutableLiveData<Boolean>()
    private val _limit = MutableLiveData<String>()
    private val _ordersPage = MutableLiveData<String>()

    /**
     * All three values are written before the trigger fires, because lvGetMiniOrders reads each
     * with !!.
     */
    fun executeGetMiniOrders(userId: String, limit: String, page: String) {
        _userId.value = userId
        _limit.value = limit
        _ordersPage.value = page
        _tagGetMiniOrders.value = true
    }

    val lvGetMiniOrders: LiveData<Resource<ChatMiniOrders>> =
        _tagGetMiniOrders.switchMap { chatRepo.callMiniOrders(_userId.value!!, _limit.value!!, _ordersPage.value!!) }

    // the questions about one order
    private val _tagGetOrderQuestion = MutableLiveData<Boolean>()
    private val _status = MutableLiveData<String>()

    /**
     * The status and the shared user id go to callOrderQuestions, in that order.
     */
    fun executeOrderQuestion(userId: String, status: String) {
        _userId.value = userId
        _status.value = status
        _tagGetOrderQuestion.value = true
    }

    val lvGetOrderQuestion: LiveData<Resource<List<ChatMainQuestion>>> =
        _tagGetOrderQuestion.switchMap { chatRepo.callOrderQuestions(_userId.value!!, _status.value!!) }
}
