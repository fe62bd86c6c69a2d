package com.alrovik.data.network

import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.DineInHistoryResponse
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OtpResponse
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.Referral
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.Tables
import com.alrovik.data.model.TablesStatuses
import com.alrovik.data.model.UserDetails
import com.alrovik.data.model.UsersList
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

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

    // sign-in and verification (issue 3)
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String, @Field("fcm_token") fcmToken: String): Call<UserDetails>

    @FormUrlEncoded
    @POST("social-login")
    fun socialLogin(
        @Field("first_name") firstName: String?, @Field("last_name") lastName: String?, @Field("email") email: String?,
        @Field("fcm_token") fcmToken: String, @Field("social_id") socialId: String?
    ): Call<UserDetails>

    @GET("user/cart")
    fun getUserCart(@Query("restaurant_id") restaurantId: String): Call<List<FetchCartItems>>

    @POST("user/send-otp")
    fun sendOtp(): Call<JsonObject>

    @FormUrlEncoded
    @POST("user/verify-otp")
    fun verifyOtp(@Field("customer_id") customerId: String, @Field("type") type: String, @Field("otp") otp: String): Call<MessageResponse>

    @FormUrlEncoded
    @POST("forgot-password")
    fun forgotPassword(@Field("email") email: String): Call<OtpResponse>

    @FormUrlEncoded
    @POST("verify-email-otp")
    fun verifyEmailOtp(@Field("id") id: String, @Field("type") type: String, @Field("otp") otp: String): Call<OtpResponse>

    @FormUrlEncoded
    @POST("user/update-profile")
    fun updateProfile(
        @Field("id") id: String, @Field("first_name") firstName: String, @Field("last_name") lastName: String,
        @Field("username") username: String, @Field("phone_number") phoneNumber: String, @Field("is_subscribed") isSubscribed: String
    ): Call<UserDetails>

    // dine-in: the restaurant's EPOS (issue 11); every call names the app restaurant's business
    @GET("epos/restaurant")
    fun getDineinRestaurantDetails(
        @Query("user_id") userId: String, @Query("qr_code") qrCode: String,
        @Query("table_number") tableNumber: String, @Query("business_id") businessId: String
    ): Call<BusinessRestaurant>

    @GET("epos/site-settings")
    fun getDineinSiteSettings(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<DineinSiteSettings>>

    @GET("epos/payment-methods")
    fun getDineinPaymentMethods(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<PaymentMethod>>

    @GET("epos/table-statuses")
    fun getDineinTableStatus(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<TablesStatuses>>

    @GET("epos/users/mini")
    fun getDineinUserMini(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<UsersList>>

    @GET("epos/tables")
    fun getDineinTables(@Query("business_id") businessId: String): Call<ArrayList<Tables>>

    @GET("epos/dinein-history")
    fun getDineInHistory(
        @Query("user_id") userId: String, @Query("epos_customer_id") eposCustomerId: String, @Query("business_id") businessId: String
    ): Call<DineInHistoryResponse>

    @GET("epos/orders/{id}")
    fun getDineInCreatedOrder(@Path("id") orderId: String, @Query("business_id") businessId: String): Call<CreatedOrder>

    /** Places a dine-in order (path "epos/orders") or updates one (path "epos/orders/{id}"). */
    @FormUrlEncoded
    @POST
    fun saveDineInOrder(@Url path: String, @FieldMap body: Map<String, String?>, @Query("business_id") businessId: String): Call<CreatedOrder>
}
