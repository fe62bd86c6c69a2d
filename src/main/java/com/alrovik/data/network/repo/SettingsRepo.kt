/*
 * Forwards the deletion of the server cart and of the user's account to ApiService.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

class SettingsRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callDeleteCartOnline() = call(apiService.deleteCartOnline())

    fun callDeleteAccount(userId: String) = call(apiService.deleteAccount(userId))
}
