package com.alrovik.data.model

import java.io.Serializable

/**
 * Saved whole as JSON under several preference keys, so renaming a field makes values already
 * stored read back at the default. Gson sets fields without Kotlin's null checks, so surcharges
 * and restaurant_menus can still come back null when the JSON holds null.
 */
data class BusinessRestaurant(
    var id: Int = 0,
    var restaurant_name: String? = null,
    var restaurant_delivery: String? = null,
    var currency_symbol: String? = null,
    var google_login: String? = null,
    /** The restaurant's business on the EPOS (dine-in calls go to it). */
    var business: Business? = null,
    /** The signed-in user's customer record on that business (dine-in restaurant answer). */
    var epos_customer: EposCustomer? = null,
    /** The table the dine-in answer resolved from the code, if any. */
    var table: Tables? = null,
    var dine_in: Boolean = false,
    var restaurant_booktable: String? = null,
    var wallet_payment: String? = null,
    var dinein_wallet_payment: String? = null,
    var site_setting: SiteSettings? = null,
    var restaurant_address: String? = null,
    var restaurant_phone: String? = null,
    var booking_payment: String? = null,
    var booking_amount: String? = null,
    // the cart: where orders leave from, service charge (type 0 = % of the subtotal),
    // tips, minimum order, open (status) and the payment screen's limits
    var sourcelatitude: String? = null,
    var sourcelongitude: String? = null,
    var status: Boolean = false,
    var minimum_order: Float = 0f,
    var servicecharge_delivery: Boolean = false,
    var servicecharge_picked: Boolean = false,
    var service_charge_type: Int = 0,
    var service_charge: Float = 0f,
    var driver_tip: Boolean = false,
    var surcharges: List<Surcharges> = ArrayList(),
    var payment_methods: List<PaymentMethod>? = null,
    var paypal_minimum_order: Float = 0f,
    var card_minimum_order: Float = 0f,
    var restaurant_pickup: String? = null,
    var restaurant_status: String? = null,
    var online_order: String? = null,
    var image_type: String? = null,
    var reward_option: String? = null,
    var allergies: List<String>? = null,
    /** The menu by category; the server's detail answer has none, home appends the menu call's. */
    var restaurant_menus: ArrayList<MenuItemNew> = ArrayList()
) : Serializable
