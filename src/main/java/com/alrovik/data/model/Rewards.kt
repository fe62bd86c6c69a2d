package com.alrovik.data.model

data class Rewards(var reward_percentage: Double = 0.0, var min_redeem_points: Double = 0.0)
