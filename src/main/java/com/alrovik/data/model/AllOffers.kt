package com.alrovik.data.model
// TMP-ISSUE5
class AllOffers { var user_vouchers: ArrayList<RestaurantVoucher>? = null; var restaurant_vouchers: ArrayList<RestaurantVoucher>? = null }
