package com.alrovik.data.model
// TMP-ISSUE5
class Variant { var orginal_price: Float = 0f }
