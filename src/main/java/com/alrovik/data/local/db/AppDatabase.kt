/*
 * Room database over the delivery cart, dine-in cart and order line tables, each reached through
 * its DAO; Converters stores add-on and ingredient lists as JSON text.
 */
package com.alrovik.data.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.alrovik.data.model.CartItem
import com.alrovik.data.model.DineInCartItem
import com.alrovik.data.model.OrderItem

@Database(entities = [CartItem::class, DineInCartItem::class, OrderItem::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun cartDao(): CartDao
    abstract fun dineinCartItemDao(): DineinCartItemDao
    abstract fun orderItemDao(): OrderItemDao
}
