package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

/** The user's orders: details, previous and upcoming pages, items for a reorder, ratings; and a booking to track. */
class OrderRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    fun callOrderDetails(orderId: String) = call(apiService.getOrderDetails(orderId))

    /**
     * perPage and page are strings. Paging is up to the caller.
     */
    fun callPreviousOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) =
        call(apiService.getPreviousOrders(userId, restaurantId, type, perPage, page))

    fun callUpcomingOrders(userId: String, restaurantId: String, type: String, perPage: String, page: String) =
        call(apiService.getUpcomingOrders(userId, restaurantId, type, perPage, page))

    fun callOrderItems(orderId: String) = call(apiService.getOrderItems(orderId))

    /**
     * Unpacks the request field by field. rating stays an Int while the rest are strings.
     */
    fun callSendRatings(request: RatingRequest) =
        call(apiService.sendRatings(request.orderId, request.restaurantId, request.userId, request.driverRating, request.rating, request.review, request.images))

    /**
     * Looks up a single reservation by its id.
     */
    fun callFetchReservation(reservationId: String) = call(apiService.fetchReservation(reservationId))
}

/** The arguments of a rating, kept by the view models until their trigger fires. */
data class RatingRequest(
    val orderId: String, val restaurantId: String, val userId: String, val driverRating: String,
    val rating: Int, val review: String, val images: String
)
