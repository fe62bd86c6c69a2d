package com.alrovik.data.network

import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderDetail
import com.alrovik.data.model.OrderHistoryResponce
import com.alrovik.data.model.Referral
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.UserDetails
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The app's server API; the signed-in user goes in the X-User-Id header (AppModule). */
interface ApiService {

    @GET("restaurants/{id}")
    fun getRestaurantDetails(@Path("id") restaurantId: String, @Query("postcode") postcode: String?): Call<BusinessRestaurant>

    @GET("restaurants/{id}/gallery")
    fun getGalleryVideo(@Path("id") restaurantId: String): Call<BusinessGallery>

    @GET("site-settings")
    fun getSiteSettings(): Call<SiteSettings>

    @GET("referral-settings")
    fun getReferralSettings(): Call<Referral>

    @GET("reward-settings")
    fun getRewardSettings(): Call<Rewards>

    @GET("user")
    fun getUser(): Call<UserDetails>

    @FormUrlEncoded
    @POST("user/fcm-token")
    fun updateFcmToken(@Field("user_id") userId: String, @Field("token") token: String): Call<MessageResponse>

    // orders: details, the user's previous and upcoming orders (paged), an order's items, rating

    @GET("orders/{id}")
    fun getOrderDetails(@Path("id") orderId: String): Call<OrderDetail>

    @GET("orders/previous")
    fun getPreviousOrders(
        @Query("customer_id") userId: String, @Query("restaurant_id") restaurantId: String,
        @Query("type") type: String, @Query("per_page") perPage: String, @Query("page") page: String
    ): Call<OrderHistoryResponce>

    @GET("orders/upcoming")
    fun getUpcomingOrders(
        @Query("customer_id") userId: String, @Query("restaurant_id") restaurantId: String,
        @Query("type") type: String, @Query("per_page") perPage: String, @Query("page") page: String
    ): Call<OrderHistoryResponce>

    @GET("orders/{id}/items")
    fun getOrderItems(@Path("id") orderId: String): Call<List<FetchCartItems>>

    @FormUrlEncoded
    @POST("orders/{id}/rating")
    fun sendRatings(
        @Path("id") orderId: String, @Field("restaurant_id") restaurantId: String,
        @Field("customer_id") userId: String, @Field("driver_rating") driverRating: String,
        @Field("rating") rating: Int, @Field("review") review: String, @Field("images") images: String
    ): Call<MessageResponse>

    @GET("reservations/{id}")
    fun fetchReservation(@Path("id") reservationId: String): Call<Reservation>
}
