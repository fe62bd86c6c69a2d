package com.alrovik.data.model

/** The restaurant's offers, by kind. */
class AllOffers {
    /**
     * Each list stays null when the answer lacks its key, so readers must allow null as well as
     * empty.
     */
    var day_offers: ArrayList<DayOffer>? = null
    var day_product_offers: ArrayList<DayProductOffer>? = null
    var day_price_offers: ArrayList<DayPriceOffer>? = null
    var offers: ArrayList<Offer>? = null
    var product_offers: ArrayList<ProductOffer>? = null
    var price_offers: ArrayList<PriceOffer>? = null
    /**
     * Both voucher lists share one type; only the key tells them apart.
     */
    var user_vouchers: ArrayList<RestaurantVoucher>? = null
    var restaurant_vouchers: ArrayList<RestaurantVoucher>? = null
}

/** Order kinds an offer applies to. */
open class OfferTypes {
    /**
     * Each flag defaults to false when the answer omits it.
     */
    var delivery_type: Boolean = false
    var pickup_type: Boolean = false
    var dinein_type: Boolean = false
}

/** A discount on a week day ("1" = percent, else a flat amount). */
class DayOffer : OfferTypes() {
    var id: Int = 0
    var day: String? = null
    var status: Boolean = false
    var day_offer_type: String? = null
    var offer_amount: Float = 0f
    var purchase_price: Float = 0f
}

/** Free items on a week day for buying some of an item. */
class DayProductOffer : OfferTypes() {
    var id: Int = 0
    var day_product: String? = null
    var status: Boolean = false
    var offer_qty: Int = 0
    var offer_id: Int = 0
    var product_qty: Int = 0
    var menu_id: Int = 0
}

/** Free items on a week day above a spend. */
class DayPriceOffer : OfferTypes() {
    var id: Int = 0
    var day: String? = null
    var status: Boolean = false
    var offer_qty: Int = 0
    var offer_id: Int = 0
    var purchase_price: Float = 0f
}

/** A dated percentage offer, for first users and/or everyone. */
class Offer : OfferTypes() {
    var id: Int = 0
    /**
     * The dates are kept as the server's text; nothing here parses or compares them.
     */
    var offer_from: String? = null
    var offer_to: String? = null
    var first_user: String? = null
    var free_percentage: Float = 0f
    var free_price: Float = 0f
    var normal: String? = null
    var normal_percentage: Float = 0f
    var normal_price: Float = 0f
}

/** Dated free items for buying some of an item. */
class ProductOffer : OfferTypes() {
    var id: Int = 0
    var offer_from: String? = null
    var offer_to: String? = null
    var status: Boolean = false
    var offer_qty: Int = 0
    var offer_id: Int = 0
    var product_qty: Int = 0
    var menu_id: Int = 0
}

/** Dated free items above a spend. */
class PriceOffer : OfferTypes() {
    var id: Int = 0
    var offer_from: String? = null
    var offer_to: String? = null
    var status: Boolean = false
    var offer_qty: Int = 0
    var offer_id: Int = 0
    var purchase_price: Float = 0f
}
