/*
 * Forwards the support chat and restaurant chat calls to ApiService. The two send methods build a
 * multipart request: every form field becomes a text part, and an optional file becomes one more
 * part whose media type depends on the is_attach field.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import javax.inject.Inject

/** The support chat's and the restaurant chat's calls. */
class ChatRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * The query map goes to the service as given.
     */
    fun callGetAllChat(query: Map<String, String>) = call(apiService.getAllChat(query))

    fun callChatQuestions(page: String, userId: String) = call(apiService.getChatQuestions(page, userId))

    fun callOrderQuestions(userId: String, status: String) = call(apiService.getChatOrderQuestions(userId, status))

    fun callMiniOrders(userId: String, limit: String, page: String) = call(apiService.getChatMiniOrders(userId, limit, page))

    /**
     * With a null file no file part is built and null is passed on.
     */
    fun callSendMessageToAlrovik(fields: Map<String, String>, file: File?) =
        call(apiService.sendChatMessage(parts(fields), filePart(fields, file)))

    fun callGetRestaurantChat(query: Map<String, String>) = call(apiService.getRestaurantChat(query))

    fun callSendRestaurantMessage(fields: Map<String, String>, file: File?) =
        call(apiService.sendRestaurantChatMessage(parts(fields), filePart(fields, file)))

    /**
     * Each value becomes a text/plain body under its own key.
     */
    private fun parts(fields: Map<String, String>): Map<String, RequestBody> =
        fields.mapValues { it.value.toRequestBody("text/plain".toMediaType()) }

    /** The attachment as part "file": an image for is_attach 1, a voice note for 2. */
    private fun filePart(fields: Map<String, String>, file: File?): MultipartBody.Part? = file?.let {
        // Only is_attach "2" gives audio/mp4; "1", any other value or a missing key gives
        // image/jpeg.
        val type = if (fields["is_attach"] == "2") "audio/mp4" else "image/jpeg"
        // The part's file name is the File's own name.
        MultipartBody.Part.createFormData("file", it.name, it.asRequestBody(type.toMediaType()))
    }
}
