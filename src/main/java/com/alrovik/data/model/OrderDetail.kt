package com.alrovik.data.model

import java.io.Serializable

/** An order as the receipt and tracking screens read it (amounts as the server sends them). */
class OrderDetail : Serializable {
    var id: String? = null
    var order_number: String? = null
    var created: String? = null
    var order_type: String? = null
    var status: String? = null
    var preparation: String? = null
    var payment_method: String? = null
    /**
     * Null when no card details come with the order.
     */
    var card_view: CardDetail? = null
    var address: String? = null
    var cart_view: List<HistoryCart>? = null
    /**
     * Starts empty; an order without surcharges keeps this empty list.
     */
    var surcharges: ArrayList<Surcharges> = ArrayList()
    var order_sub_total: Double = 0.0
    var order_grand_total: Double = 0.0
    var charity_amount: Double = 0.0
    var offer_amount: Double = 0.0
    var voucher_amount: Double = 0.0
    /**
     * A string, while the reward percentage and amount beside it are Doubles.
     */
    var reward_used: String? = null
    var reward_offer_percentage: Double = 0.0
    var reward_offer: Double = 0.0
    var service_charge: Double = 0.0
    var wallet_amount: Double = 0.0
    var gratuity: Double = 0.0
    var delivery_charge: Double = 0.0
    var driver_tip: Double = 0.0
    /**
     * Null when the answer carries no review.
     */
    var reviews: OrderReview? = null
    var failed_reason: String? = null
    var charity_message: String? = null
    var order_description: String? = null
    var delivery_instruction: String? = null
}

/** The card an order or a booking was paid with. */
class CardDetail : Serializable {
    var card_brand: String? = null
    var card_number: String? = null
}

/** A customer's review of an order. */
class OrderReview : Serializable {
    var customer_id: Int? = null
    var rating: Int = 0
    var review: String? = null
}
