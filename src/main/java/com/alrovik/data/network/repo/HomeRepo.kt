/*
 * Forwards the home screen's restaurant, settings, menu, offer and user calls to ApiService, each
 * through BaseRepo.call.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

class HomeRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * An empty postcode is sent as null; "E1" stays "E1".
     */
    fun callRestaurantDetails(restaurantId: String, postcode: String) =
        call(apiService.getRestaurantDetails(restaurantId, postcode.ifEmpty { null }))

    fun callGalleryVideo(restaurantId: String) = call(apiService.getGalleryVideo(restaurantId))

    fun callSiteSettings() = call(apiService.getSiteSettings())

    fun callReferralSettings() = call(apiService.getReferralSettings())

    fun callRewardSettings() = call(apiService.getRewardSettings())

    fun callUserDetails() = call(apiService.getUser())

    fun callUpdateFcmToken(userId: String, token: String) = call(apiService.updateFcmToken(userId, token))

    /**
     * Takes type first, but passes restaurantId first to the service.
     */
    fun callRestaurantMenu(type: String, restaurantId: String, status: String) =
        call(apiService.getRestaurantMenu(restaurantId, type, status))

    fun callAllOffers(restaurantId: String) = call(apiService.getAllOffers(restaurantId))

    /**
     * The last order of one type at this restaurant for this user.
     */
    fun callLastOrder(type: String, restaurantId: String, userId: String) =
        call(apiService.getLastOrder(type, restaurantId, userId))

    fun callSearchPostcode(postcode: String) = call(apiService.searchPostcode(postcode))

    fun callMenuItemDetail(menuId: String) = call(apiService.getMenuItemDetail(menuId))
}
