/*
 * Forwards the chat count and help category calls to ApiService through BaseRepo.call.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

class HelpRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callAllChatCount(userId: String, restaurantId: String) = call(apiService.getAllChatCount(userId, restaurantId))

    fun callHelpCategories() = call(apiService.getHelpCategories())
}
