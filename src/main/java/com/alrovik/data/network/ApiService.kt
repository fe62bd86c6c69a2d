package com.alrovik.data.network

import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.ChatMainQuestion
import com.alrovik.data.model.ChatMiniOrders
import com.alrovik.data.model.Message
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.Referral
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.UserDetails
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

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

    // support chat
    @GET("chat/messages")
    fun getAllChat(@QueryMap query: Map<String, String>): Call<List<Message>>

    @GET("chat/questions")
    fun getChatQuestions(@Query("page") page: String, @Query("user_id") userId: String): Call<List<ChatMainQuestion>>

    @GET("chat/order-questions")
    fun getChatOrderQuestions(@Query("user_id") userId: String, @Query("status") status: String): Call<List<ChatMainQuestion>>

    @GET("chat/mini-orders")
    fun getChatMiniOrders(@Query("user_id") userId: String, @Query("limit") limit: String, @Query("page") page: String): Call<ChatMiniOrders>

    @Multipart
    @POST("chat/messages")
    fun sendChatMessage(@PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part file: MultipartBody.Part?): Call<Message>

    // restaurant chat
    @GET("restaurant-chat/messages")
    fun getRestaurantChat(@QueryMap query: Map<String, String>): Call<ArrayList<Message>>

    @Multipart
    @POST("restaurant-chat/messages")
    fun sendRestaurantChatMessage(@PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part file: MultipartBody.Part?): Call<Message>
}
