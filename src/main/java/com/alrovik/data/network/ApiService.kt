package com.alrovik.data.network

import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.DineInVoucherList
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.Referral
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.UserDetails
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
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

    // cart and checkout (issue 5)
    @GET("restaurants/{id}/time-slots")
    fun getTimeSlots(@Path("id") restaurantId: String, @Query("date") date: String): Call<TimeSlotResponce>

    @GET("restaurants/{id}/checkout-list")
    fun getCheckoutList(@Path("id") restaurantId: String, @Query("order_type") orderType: String,
                        @Query("status") status: String): Call<List<DefaultInstructions>>

    @FormUrlEncoded
    @POST("cart")
    fun updateCartOnline(@Field("customer_id") customerId: String, @Field("carts") carts: String): Call<MessageResponse>

    @DELETE("cart")
    fun deleteAllCart(): Call<MessageResponse>

    @FormUrlEncoded
    @POST("offers/check")
    fun offerCheck(@FieldMap params: Map<String, String>): Call<OfferCheckOrder>

    @FormUrlEncoded
    @POST("vouchers/apply")
    fun applyVoucherCode(@Field("voucher_code") code: String, @Field("restaurant_id") restaurantId: String,
                         @Field("order_type") orderType: String, @Field("order_date") orderDate: String): Call<RestaurantVoucher>

    @GET("restaurants/{id}/vouchers")
    fun getVouchers(@Path("id") restaurantId: String): Call<AllOffers>

    @GET("dinein/vouchers")
    fun getDineInVouchers(@Query("epos_customer_id") eposCustomerId: String, @Query("status") status: String,
                          @Query("order_type") orderType: String, @Query("start_date") startDate: String,
                          @Query("end_date") endDate: String, @Query("business_id") businessId: String): Call<DineInVoucherList>
}
