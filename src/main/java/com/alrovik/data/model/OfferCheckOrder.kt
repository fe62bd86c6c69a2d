package com.alrovik.data.model

/**
 * The server's answer to the cart's offer check: the offer discount, the free products the cart
 * may choose (eligible_offers/products, offerQuantity of them) or that it gets (applied_offers),
 * and the reward points it earns (order_point) or may redeem (rewardPoint, as money).
 */
class OfferCheckOrder {
    var id: Int = 0
    /**
     * A string here, though FetchCartItems holds restaurant_id as an Int.
     */
    var restaurant_id: String? = null
    var order_type: String? = null
    var offer_amount: Float = 0f
    var offer_percentage: Float = 0f
    var order_point: Float = 0f
    var rewardPoint: Float = 0f
    var rewardPercentage: Float = 0f
    /**
     * A nullable Int, unlike the other counts; null when the answer sends no quantity.
     */
    var offerQuantity: Int? = null
    var products: ArrayList<OfferProduct>? = null
    var offerProducts: ArrayList<OfferProduct>? = null
    var eligible_offers: ArrayList<OfferProduct>? = null
    var applied_offers: ArrayList<AppliedOffer>? = null
}
