/*
 * Declares the app's server calls for Retrofit, which builds the implementation at runtime. Each
 * method only returns a Call, which sends nothing until it is executed or enqueued. A Call runs
 * once, so a retry needs clone(). Form calls send url-encoded fields, multipart calls send named
 * parts, and GET calls put their values in the query string. Calls such as
 * createOrderPaymentIntent, markOrderPaid, updateBooking and cancelReservation take the id of an
 * order or booking in their path, so that record must already exist on the server.
 */
package com.alrovik.data.network

import com.alrovik.data.model.AllOffers
import com.alrovik.data.model.Address
import com.alrovik.data.model.BusinessGallery
import com.alrovik.data.model.ChatCountRespoce
import com.alrovik.data.model.FAQCategory
import com.alrovik.data.model.PaymentIntentResponce
import com.alrovik.data.model.PlacedOrder
import com.alrovik.data.model.SavedCard
import com.alrovik.data.model.WalletHistory
import com.alrovik.data.model.BusinessRestaurant
import com.alrovik.data.model.DefaultInstructions
import com.alrovik.data.model.DineInVoucherList
import com.alrovik.data.model.CreatedOrder
import com.alrovik.data.model.DineInHistoryResponse
import com.alrovik.data.model.DineInMenu
import com.alrovik.data.model.DineinCategories
import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.data.model.FetchCartItems
import com.alrovik.data.model.ChatMainQuestion
import com.alrovik.data.model.ChatMiniOrders
import com.alrovik.data.model.Message
import com.alrovik.data.model.Menu
import com.alrovik.data.model.MenuItemNew
import com.alrovik.data.model.MessageResponse
import com.alrovik.data.model.OfferCheckOrder
import com.alrovik.data.model.OrderHistory
import com.alrovik.data.model.OtpResponse
import com.alrovik.data.model.PaymentMethod
import com.alrovik.data.model.Postcode
import com.alrovik.data.model.Referral
import com.alrovik.data.model.RestaurantVoucher
import com.alrovik.data.model.Reservation
import com.alrovik.data.model.ReservationHistoryResponce
import com.alrovik.data.model.OrderDetail
import com.alrovik.data.model.OrderHistoryResponce
import com.alrovik.data.model.Rewards
import com.alrovik.data.model.SiteSettings
import com.alrovik.data.model.Tables
import com.alrovik.data.model.TablesStatuses
import com.alrovik.data.model.TimeSlotResponce
import com.alrovik.data.model.UserDetails
import com.alrovik.data.model.UsersList
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PUT
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import retrofit2.http.QueryMap

/** The app's server API; the signed-in user goes in the X-User-Id header (AppModule). */
interface ApiService {

    /**
     * A null postcode leaves the query out: ("12", null) requests restaurants/12, while a postcode
     * adds ?postcode= to it.
     */
    @GET("restaurants/{id}")
    fun getRestaurantDetails(@Path("id") restaurantId: String, @Query("postcode") postcode: String?): Call<BusinessRestaurant>

    /**
     * The id is percent-encoded into a single path segment, so a slash in it cannot reach another
     * route.
     */
    @GET("restaurants/{id}/gallery")
    fun getGalleryVideo(@Path("id") restaurantId: String): Call<BusinessGallery>

    /**
     * Takes no parameters, so every caller gets the same settings object.
     */
    @GET("site-settings")
    fun getSiteSettings(): Call<SiteSettings>

    /**
     * Takes no restaurant or user parameter, so one referral setup answers for all.
     */
    @GET("referral-settings")
    fun getReferralSettings(): Call<Referral>

    /**
     * Takes no parameters; a single set of reward settings comes back.
     */
    @GET("reward-settings")
    fun getRewardSettings(): Call<Rewards>

    /**
     * Has no id parameter, so the server answers for the user named in the request header.
     */
    @GET("user")
    fun getUser(): Call<UserDetails>

    /**
     * Both fields are required non-null strings, sent url-encoded in the form body.
     */
    @FormUrlEncoded
    @POST("user/fcm-token")
    fun updateFcmToken(@Field("user_id") userId: String, @Field("token") token: String): Call<MessageResponse>

    // cart and checkout
    @GET("restaurants/{id}/time-slots")
    fun getTimeSlots(@Path("id") restaurantId: String, @Query("date") date: String): Call<TimeSlotResponce>

    /**
     * order_type and status travel as query strings, and the answer is a bare list of chips rather
     * than a wrapper object.
     */
    @GET("restaurants/{id}/checkout-list")
    fun getCheckoutList(@Path("id") restaurantId: String, @Query("order_type") orderType: String,
                        @Query("status") status: String): Call<List<DefaultInstructions>>

    /**
     * carts is one string field, so the whole cart must be encoded into that single value.
     */
    @FormUrlEncoded
    @POST("cart")
    fun updateCartOnline(@Field("customer_id") customerId: String, @Field("carts") carts: String): Call<MessageResponse>

    /**
     * A DELETE with no body or parameters; which cart it clears is left to the user in the header.
     */
    @DELETE("cart")
    fun deleteAllCart(): Call<MessageResponse>

    /**
     * Each map entry becomes one form field, and Retrofit rejects a null key or value, so the map
     * must hold no nulls.
     */
    @FormUrlEncoded
    @POST("offers/check")
    fun offerCheck(@FieldMap params: Map<String, String>): Call<OfferCheckOrder>

    /**
     * All four fields are required; the answer is the voucher itself, with its mode, value and
     * minimum.
     */
    @FormUrlEncoded
    @POST("vouchers/apply")
    fun applyVoucherCode(@Field("voucher_code") code: String, @Field("restaurant_id") restaurantId: String,
                         @Field("order_type") orderType: String, @Field("order_date") orderDate: String): Call<RestaurantVoucher>

    /**
     * Answers with an AllOffers object, the same type that getAllOffers returns.
     */
    @GET("restaurants/{id}/vouchers")
    fun getVouchers(@Path("id") restaurantId: String): Call<AllOffers>

    /**
     * Six required query strings, with start_date and end_date bounding the vouchers returned.
     */
    @GET("dinein/vouchers")
    fun getDineInVouchers(@Query("epos_customer_id") eposCustomerId: String, @Query("status") status: String,
                          @Query("order_type") orderType: String, @Query("start_date") startDate: String,
                          @Query("end_date") endDate: String, @Query("business_id") businessId: String): Call<DineInVoucherList>

    // sign-in and verification
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("email") email: String, @Field("password") password: String, @Field("fcm_token") fcmToken: String): Call<UserDetails>

    /**
     * When the names, email or social_id are null, Retrofit drops them from the form, but
     * fcm_token is always sent.
     */
    @FormUrlEncoded
    @POST("social-login")
    fun socialLogin(
        @Field("first_name") firstName: String?, @Field("last_name") lastName: String?, @Field("email") email: String?,
        @Field("fcm_token") fcmToken: String, @Field("social_id") socialId: String?
    ): Call<UserDetails>

    /**
     * The query scopes the cart to one restaurant; no user parameter is passed here.
     */
    @GET("user/cart")
    fun getUserCart(@Query("restaurant_id") restaurantId: String): Call<List<FetchCartItems>>

    /**
     * A POST with no fields, so the body is empty, and the untyped JsonObject answer has to be
     * read by key.
     */
    @POST("user/send-otp")
    fun sendOtp(): Call<JsonObject>

    /**
     * Posts the code along with customer_id and type; only a message comes back.
     */
    @FormUrlEncoded
    @POST("user/verify-otp")
    fun verifyOtp(@Field("customer_id") customerId: String, @Field("type") type: String, @Field("otp") otp: String): Call<MessageResponse>

    /**
     * The answer's id is the account to pass to verifyEmailOtp together with the emailed code.
     */
    @FormUrlEncoded
    @POST("forgot-password")
    fun forgotPassword(@Field("email") email: String): Call<OtpResponse>

    /**
     * Takes the id that forgotPassword returned; a successful check answers with that account id
     * again.
     */
    @FormUrlEncoded
    @POST("verify-email-otp")
    fun verifyEmailOtp(@Field("id") id: String, @Field("type") type: String, @Field("otp") otp: String): Call<OtpResponse>

    /**
     * Every field is a required non-null string, including is_subscribed, which travels as text
     * rather than as a boolean.
     */
    @FormUrlEncoded
    @POST("user/update-profile")
    fun updateProfile(
        @Field("id") id: String, @Field("first_name") firstName: String, @Field("last_name") lastName: String,
        @Field("username") username: String, @Field("phone_number") phoneNumber: String, @Field("is_subscribed") isSubscribed: String
    ): Call<UserDetails>

    // dine-in: the restaurant's EPOS; every call names the app restaurant's business
    @GET("epos/restaurant")
    fun getDineinRestaurantDetails(
        @Query("user_id") userId: String, @Query("qr_code") qrCode: String,
        @Query("table_number") tableNumber: String, @Query("business_id") businessId: String
    ): Call<BusinessRestaurant>

    /**
     * active is sent as a string, and the answer is a bare list of key/value rows.
     */
    @GET("epos/site-settings")
    fun getDineinSiteSettings(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<DineinSiteSettings>>

    /**
     * Answers PaymentMethod rows, the same type the other payment screens use.
     */
    @GET("epos/payment-methods")
    fun getDineinPaymentMethods(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<PaymentMethod>>

    /**
     * Answers the statuses the EPOS defines, of the kind getDineinTables reports for each table.
     */
    @GET("epos/table-statuses")
    fun getDineinTableStatus(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<TablesStatuses>>

    /**
     * Each user comes back as just an id and a name.
     */
    @GET("epos/users/mini")
    fun getDineinUserMini(@Query("active") active: String, @Query("business_id") businessId: String): Call<ArrayList<UsersList>>

    /**
     * Has no active filter, unlike the calls around it; each table arrives with its status
     * embedded.
     */
    @GET("epos/tables")
    fun getDineinTables(@Query("business_id") businessId: String): Call<ArrayList<Tables>>

    /**
     * Needs both the app user id and the EPOS customer id, and the answer nests the list two
     * levels deep.
     */
    @GET("epos/dinein-history")
    fun getDineInHistory(
        @Query("user_id") userId: String, @Query("epos_customer_id") eposCustomerId: String, @Query("business_id") businessId: String
    ): Call<DineInHistoryResponse>

    /**
     * The order id goes in the path, while business_id still goes as a query.
     */
    @GET("epos/orders/{id}")
    fun getDineInCreatedOrder(@Path("id") orderId: String, @Query("business_id") businessId: String): Call<CreatedOrder>

    /**
     * Takes four required string filters; top-level rows can carry their sub-categories nested in
     * children.
     */
    @GET("epos/categories")
    fun getDineinCategories(
        @Query("active") active: String, @Query("parent") parent: String, @Query("dinein") dinein: String, @Query("business_id") businessId: String
    ): Call<ArrayList<DineinCategories>>

    /**
     * paginate travels as a string flag, and the answer is a plain list with no page metadata.
     */
    @GET("epos/menus")
    fun getDineinMenus(
        @Query("category_id") categoryId: String, @Query("paginate") paginate: String, @Query("dinein") dinein: String, @Query("business_id") businessId: String
    ): Call<ArrayList<DineInMenu>>

    /** Places a dine-in order (path "epos/orders") or updates one (path "epos/orders/{id}"). */
    @FormUrlEncoded
    @POST
    fun saveDineInOrder(@Url path: String, @FieldMap body: Map<String, String?>, @Query("business_id") businessId: String): Call<CreatedOrder>
    // profile, settings, wallet credit and help

    @Multipart
    @POST("user/profile-image")
    fun updateProfileImage(
        @Part("user_id") userId: RequestBody, @Part image: MultipartBody.Part, @Part thumbImage: MultipartBody.Part
    ): Call<MessageResponse>

    /**
     * A form POST carrying only the user id; a plain message comes back.
     */
    @FormUrlEncoded
    @POST("user/remove-image")
    fun removeProfileImage(@Field("user_id") userId: String): Call<MessageResponse>

    /**
     * Sends only user_id; the answer carries nothing but a message.
     */
    @FormUrlEncoded
    @POST("user/delete")
    fun deleteAccount(@Field("user_id") userId: String): Call<MessageResponse>

    /**
     * A POST with no body and no fields, unlike deleteAllCart's DELETE on cart.
     */
    @POST("cart/online/delete")
    fun deleteCartOnline(): Call<MessageResponse>

    /**
     * flag is passed through as given, and the answer is a bare list of transactions.
     */
    @GET("wallet/history")
    fun getWalletHistory(
        @Query("user_id") userId: String, @Query("restaurant_id") restaurantId: String, @Query("flag") flag: String
    ): Call<List<WalletHistory>>

    /**
     * Six required fields; amount goes as a string, so the number has to be formatted before
     * sending.
     */
    @FormUrlEncoded
    @POST("wallet/add-fund")
    fun addFund(
        @Field("user_id") userId: String, @Field("restaurant_id") restaurantId: String,
        @Field("description") description: String, @Field("type") type: String,
        @Field("transaction_id") transactionId: String, @Field("amount") amount: String
    ): Call<MessageResponse>

    /**
     * Each card's stripe_token_id and stripe_customer_id match the fields that createPaymentIntent
     * sends.
     */
    @GET("cards")
    fun getSavedCards(@Query("user_id") userId: String, @Query("flag") flag: String): Call<List<SavedCard>>

    /**
     * Creates an intent with no order id; every field is required, and amount travels as text.
     */
    @FormUrlEncoded
    @POST("payment-intent")
    fun createPaymentIntent(
        @Field("restaurant_id") restaurantId: String, @Field("customer_id") customerId: String,
        @Field("stripe_token_id") stripeTokenId: String, @Field("stripe_customer_id") stripeCustomerId: String,
        @Field("service_type") serviceType: String, @Field("amount") amount: String
    ): Call<PaymentIntentResponce>

    /**
     * Both the user and the restaurant are required query strings.
     */
    @GET("chat/counts")
    fun getAllChatCount(@Query("user_id") userId: String, @Query("restaurant_id") restaurantId: String): Call<ChatCountRespoce>

    /**
     * Takes no parameters; each category arrives with its questions and answers nested inside it.
     */
    @GET("help/categories")
    fun getHelpCategories(): Call<java.util.ArrayList<FAQCategory>>
    // delivery addresses
    @GET("addresses")
    fun getAddressList(
        @Query("user_id") userId: String, @Query("restaurant_id") restaurantId: String, @Query("status") status: String
    ): Call<List<Address>>

    /**
     * The form fields come from the map, which Retrofit requires to hold no null key or value.
     */
    @FormUrlEncoded
    @POST("addresses")
    fun saveAddress(@FieldMap fields: Map<String, String>): Call<Address>

    /**
     * A PUT with the address id in the path and the fields sent as a form body.
     */
    @FormUrlEncoded
    @PUT("addresses/{id}")
    fun updateAddress(@Path("id") addressBookId: String, @FieldMap fields: Map<String, String>): Call<Address>

    /**
     * The postcode becomes a path segment, so spaces and reserved characters in it are
     * percent-encoded.
     */
    @GET("postcodes/{postcode}")
    fun searchPostcode(@Path("postcode") postcode: String): Call<Postcode>
    // reservations
    @GET("restaurants/{id}/booking-slots")
    fun getBookingTimeSlots(@Path("id") restaurantId: String, @Query("date") date: String): Call<TimeSlotResponce>

    /**
     * Twelve required string fields, including guest_count; the answer is the stored Reservation.
     */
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

    /**
     * booking_id goes in the path, while the card, the transaction and the amount travel as fields
     * alongside the full booking.
     */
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

    /**
     * Paged by per_page and page, both sent as strings, with status narrowing the bookings
     * returned.
     */
    @GET("reservations")
    fun getReservations(
        @Query("customer_id") customer_id: String, @Query("restaurant_id") restaurant_id: String,
        @Query("per_page") per_page: String, @Query("page") page: String, @Query("status") status: String
    ): Call<ReservationHistoryResponce>

    /**
     * A null reason is left out of the form; every other field is required.
     */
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

    /**
     * Fetches one booking, with its id as a path segment.
     */
    @GET("reservations/{id}")
    fun getReservation(@Path("id") id: String): Call<Reservation>

    /**
     * Like createPaymentIntent, but it also sends order_id and booking_id.
     */
    @FormUrlEncoded
    @POST("reservations/payment-intent")
    fun createBookingPaymentIntent(
        @Field("restaurant_id") restaurant_id: String, @Field("customer_id") customer_id: String,
        @Field("stripe_token_id") stripe_token_id: String, @Field("stripe_customer_id") stripe_customer_id: String,
        @Field("service_type") service_type: String, @Field("amount") amount: String,
        @Field("order_id") order_id: String, @Field("booking_id") booking_id: String
    ): Call<PaymentIntentResponce>

    /**
     * A null phone_verify is left out of the form, while every other field is always sent.
     */
    @FormUrlEncoded
    @POST("user/profile")
    fun updateProfileWithVerification(
        @Field("id") id: String, @Field("first_name") first_name: String, @Field("last_name") last_name: String,
        @Field("username") username: String, @Field("phone_number") phone_number: String,
        @Field("phone_verify") phone_verify: String?
    ): Call<UserDetails>

    // support chat
    @GET("chat/messages")
    fun getAllChat(@QueryMap query: Map<String, String>): Call<List<Message>>

    /**
     * Paged by page, for the given user.
     */
    @GET("chat/questions")
    fun getChatQuestions(@Query("page") page: String, @Query("user_id") userId: String): Call<List<ChatMainQuestion>>

    /**
     * Filters the questions by the given status string.
     */
    @GET("chat/order-questions")
    fun getChatOrderQuestions(@Query("user_id") userId: String, @Query("status") status: String): Call<List<ChatMainQuestion>>

    /**
     * limit and page step through the results, and one wrapper object comes back.
     */
    @GET("chat/mini-orders")
    fun getChatMiniOrders(@Query("user_id") userId: String, @Query("limit") limit: String, @Query("page") page: String): Call<ChatMiniOrders>

    @Multipart
    @POST("chat/messages")
    fun sendChatMessage(@PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part file: MultipartBody.Part?): Call<Message>

    // restaurant chat
    @GET("restaurant-chat/messages")
    fun getRestaurantChat(@QueryMap query: Map<String, String>): Call<ArrayList<Message>>

    /**
     * Uses the same multipart shape as sendChatMessage, including the optional file.
     */
    @Multipart
    @POST("restaurant-chat/messages")
    fun sendRestaurantChatMessage(@PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>, @Part file: MultipartBody.Part?): Call<Message>
    // orders: details, the user's previous and upcoming orders (paged), an order's items, rating

    @GET("orders/{id}")
    fun getOrderDetails(@Path("id") orderId: String): Call<OrderDetail>

    /**
     * Paged with per_page and page as strings; one page wrapper comes back.
     */
    @GET("orders/previous")
    fun getPreviousOrders(
        @Query("customer_id") userId: String, @Query("restaurant_id") restaurantId: String,
        @Query("type") type: String, @Query("per_page") perPage: String, @Query("page") page: String
    ): Call<OrderHistoryResponce>

    /**
     * Takes the same parameters and returns the same wrapper as getPreviousOrders.
     */
    @GET("orders/upcoming")
    fun getUpcomingOrders(
        @Query("customer_id") userId: String, @Query("restaurant_id") restaurantId: String,
        @Query("type") type: String, @Query("per_page") perPage: String, @Query("page") page: String
    ): Call<OrderHistoryResponce>

    /**
     * An order's lines come back as a bare list, in the same shape as the server cart.
     */
    @GET("orders/{id}/items")
    fun getOrderItems(@Path("id") orderId: String): Call<List<FetchCartItems>>

    /**
     * rating is the only Int field; driver_rating and images go as strings.
     */
    @FormUrlEncoded
    @POST("orders/{id}/rating")
    fun sendRatings(
        @Path("id") orderId: String, @Field("restaurant_id") restaurantId: String,
        @Field("customer_id") userId: String, @Field("driver_rating") driverRating: String,
        @Field("rating") rating: Int, @Field("review") review: String, @Field("images") images: String
    ): Call<MessageResponse>

    /**
     * Uses the same path and answer type as getReservation.
     */
    @GET("reservations/{id}")
    fun fetchReservation(@Path("id") reservationId: String): Call<Reservation>

    // payment and placing the order
    @FormUrlEncoded
    @POST("orders")
    fun createOrder(@FieldMap fields: Map<String, String>): Call<PlacedOrder>

    /**
     * Needs the id of an existing order; the card is identified by its Stripe token id and Stripe
     * customer id.
     */
    @FormUrlEncoded
    @POST("orders/{id}/payment-intent")
    fun createOrderPaymentIntent(
        @Path("id") orderId: String, @Field("stripe_token_id") stripeTokenId: String,
        @Field("stripe_customer_id") stripeCustomerId: String
    ): Call<PaymentIntentResponce>

    /**
     * Records a transaction id against an existing order and answers with the updated PlacedOrder.
     */
    @FormUrlEncoded
    @POST("orders/{id}/paid")
    fun markOrderPaid(@Path("id") orderId: String, @Field("transaction_id") transactionId: String): Call<PlacedOrder>

    // postcode, home and the menu (postcode search is above)
    /** The menu by category ([type] "1": delivery; [status] "1": available items only). */
    @GET("restaurants/{id}/menu")
    fun getRestaurantMenu(@Path("id") restaurantId: String, @Query("type") type: String, @Query("status") status: String): Call<ArrayList<MenuItemNew>>

    /**
     * Answers the same AllOffers type as getVouchers.
     */
    @GET("restaurants/{id}/offers")
    fun getAllOffers(@Path("id") restaurantId: String): Call<AllOffers>

    /** The user's latest order at the restaurant (a list of at most one). */
    @GET("orders/last")
    fun getLastOrder(@Query("type") type: String, @Query("restaurant_id") restaurantId: String, @Query("user_id") userId: String): Call<List<OrderHistory>>

    /** One menu item with its sizes and add-on groups. */
    @GET("menus/{id}")
    fun getMenuItemDetail(@Path("id") menuId: String): Call<Menu>
}
