package com.alrovik.data.network

import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.PaymentIntentResponce
import com.alrovik.data.model.Referral
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.ReservationHistoryResponce
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.TimeSlotResponce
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

    // reservations
    @GET("restaurants/{id}/booking-slots")
    fun getBookingTimeSlots(@Path("id") restaurantId: String, @Query("date") date: String): Call<TimeSlotResponce>

    @FormUrlEncoded
    @POST("reservations")
    fun bookTable(
        @Field("customer_id") customer_id: String, @Field("restaurant_id") restaurant_id: String,
        @Field("booking_id") booking_id: String, @Field("customer_name") customer_name: String,
        @Field("guest_count") guest_count: String, @Field("booking_email") booking_email: String,
        @Field("booking_phone") booking_phone: String, @Field("booking_instruction") booking_instruction: String,
        @Field("booking_date") booking_date: String, @Field("booking_time") booking_time: String,
        @Field("type") type: String, @Field("status") status: String
    ): Call<Reservation>

    @FormUrlEncoded
    @POST("reservations/{booking_id}/update")
    fun updateBooking(
        @Path("booking_id") booking_id: String, @Field("card_id") card_id: String,
        @Field("txn_id") txn_id: String, @Field("booking_amount") booking_amount: String,
        @Field("customer_id") customer_id: String, @Field("restaurant_id") restaurant_id: String,
        @Field("customer_name") customer_name: String, @Field("guest_count") guest_count: String,
        @Field("booking_email") booking_email: String, @Field("booking_phone") booking_phone: String,
        @Field("booking_instruction") booking_instruction: String, @Field("booking_date") booking_date: String,
        @Field("booking_time") booking_time: String
    ): Call<Reservation>

    @GET("reservations")
    fun getReservations(
        @Query("customer_id") customer_id: String, @Query("restaurant_id") restaurant_id: String,
        @Query("per_page") per_page: String, @Query("page") page: String, @Query("status") status: String
    ): Call<ReservationHistoryResponce>

    @FormUrlEncoded
    @POST("reservations/{id}/cancel")
    fun cancelReservation(
        @Path("id") id: String, @Field("customer_id") customer_id: String,
        @Field("restaurant_id") restaurant_id: String, @Field("booking_id") booking_id: String,
        @Field("customer_name") customer_name: String, @Field("guest_count") guest_count: String,
        @Field("booking_email") booking_email: String, @Field("booking_phone") booking_phone: String,
        @Field("booking_instruction") booking_instruction: String, @Field("booking_date") booking_date: String,
        @Field("booking_time") booking_time: String, @Field("source") source: String,
        @Field("status") status: String, @Field("reason") reason: String?
    ): Call<Reservation>

    @GET("reservations/{id}")
    fun getReservation(@Path("id") id: String): Call<Reservation>

    @FormUrlEncoded
    @POST("reservations/payment-intent")
    fun createBookingPaymentIntent(
        @Field("restaurant_id") restaurant_id: String, @Field("customer_id") customer_id: String,
        @Field("stripe_token_id") stripe_token_id: String, @Field("stripe_customer_id") stripe_customer_id: String,
        @Field("service_type") service_type: String, @Field("amount") amount: String,
        @Field("order_id") order_id: String, @Field("booking_id") booking_id: String
    ): Call<PaymentIntentResponce>

    @FormUrlEncoded
    @POST("user/profile")
    fun updateProfile(
        @Field("id") id: String, @Field("first_name") first_name: String, @Field("last_name") last_name: String,
        @Field("username") username: String, @Field("phone_number") phone_number: String,
        @Field("phone_verify") phone_verify: String
    ): Call<UserDetails>
}
