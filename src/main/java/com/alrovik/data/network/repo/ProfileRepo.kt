/*
 * Forwards the profile calls to ApiService. The image upload is built as a multipart request from
 * the user id and two image files.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import javax.inject.Inject

class ProfileRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callUserDetails() = call(apiService.getUser())

    /**
     * userId goes as a text/plain part, and the files go under "image" and "thumb_image".
     */
    fun callUpdateProfileImage(userId: String, image: File, thumbImage: File) = call(
        apiService.updateProfileImage(userId.toRequestBody("text/plain".toMediaType()), part("image", image), part("thumb_image", thumbImage))
    )

    fun callRemoveProfileImage(userId: String) = call(apiService.removeProfileImage(userId))

    fun callReferralSettings() = call(apiService.getReferralSettings())

    private fun part(name: String, file: File) =
        MultipartBody.Part.createFormData(name, file.name, file.asRequestBody("image/*".toMediaType()))
}
