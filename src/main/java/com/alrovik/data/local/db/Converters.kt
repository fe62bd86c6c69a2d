/*
 * Turns add-on and ingredient lists into JSON text for Room and back, with one Gson instance
 * shared by all four converters.
 */
package com.alrovik.data.local.db

import androidx.room.TypeConverter
import com.alrovik.data.model.OrderItemAddon
import com.alrovik.data.model.OrderItemIngredient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Room columns for the add-on and ingredient lists of dine-in lines (JSON text). */
class Converters {
    private val gson = Gson()

    /**
     * A null list is stored as an empty JSON array, never as a null column.
     */
    @TypeConverter
    fun fromAddons(list: ArrayList<OrderItemAddon>?): String = gson.toJson(list ?: ArrayList<OrderItemAddon>())

    /**
     * The anonymous TypeToken keeps the element type so Gson builds OrderItemAddon objects; a null
     * column and the text "null" both read back as an empty list.
     */
    @TypeConverter
    fun toAddons(json: String?): ArrayList<OrderItemAddon> =
        json?.let { gson.fromJson<ArrayList<OrderItemAddon>>(it, object : TypeToken<ArrayList<OrderItemAddon>>() {}.type) } ?: ArrayList()

    @TypeConverter
    fun fromIngredients(list: ArrayList<OrderItemIngredient>?): String = gson.toJson(list ?: ArrayList<OrderItemIngredient>())

    @TypeConverter
    fun toIngredients(json: String?): ArrayList<OrderItemIngredient> =
        json?.let { gson.fromJson<ArrayList<OrderItemIngredient>>(it, object : TypeToken<ArrayList<OrderItemIngredient>>() {}.type) } ?: ArrayList()
}
