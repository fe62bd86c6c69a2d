package com.alrovik.data.network

import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.Menu
import com.alrovik.data.model.MenuItemNew
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.Referral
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

    /** The menu by category ([type] "1": delivery; [status] "1": available items only). */
    @GET("restaurants/{id}/menu")
    fun getRestaurantMenu(@Path("id") restaurantId: String, @Query("type") type: String, @Query("status") status: String): Call<ArrayList<MenuItemNew>>

    @GET("restaurants/{id}/offers")
    fun getAllOffers(@Path("id") restaurantId: String): Call<AllOffers>

    /** The user's latest order at the restaurant (a list of at most one). */
    @GET("orders/last")
    fun getLastOrder(@Query("type") type: String, @Query("restaurant_id") restaurantId: String, @Query("user_id") userId: String): Call<List<OrderHistory>>

    @GET("postcodes/{postcode}")
    fun searchPostcode(@Path("postcode") postcode: String): Call<Postcode>

    /** One menu item with its sizes and add-on groups. */
    @GET("menus/{id}")
    fun getMenuItemDetail(@Path("id") menuId: String): Call<Menu>
}
