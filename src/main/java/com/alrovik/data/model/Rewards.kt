package com.alrovik.data.model

/**
 * The reward settings: value_type 1 redeems a percentage (reward_percentage) of the subtotal, else a
 * fixed reward_point amount, from minimum_order up; reward_option "yes" when rewards are on.
 */
data class Rewards(
    var reward_percentage: Double = 0.0,
    var min_redeem_points: Double = 0.0,
    var reward_option: String? = null,
    var value_type: Int = 0,
    var reward_point: Double = 0.0,
    var minimum_order: Float = 0f
)
