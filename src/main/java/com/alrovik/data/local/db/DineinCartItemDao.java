package com.alrovik.data.local.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.alrovik.data.model.CartSummary;
import com.alrovik.data.model.DineInCartItem;

/** The dine-in cart. Java for the same reason as {@link CartDao}. */
@Dao
public interface DineinCartItemDao {

    @Query("SELECT IFNULL(SUM(quantity), 0) AS items, IFNULL(SUM(total), 0) AS total FROM dinein_cart_items")
    CartSummary getCartSummary();

    @Query("SELECT IFNULL(SUM(quantity), 0) FROM dinein_cart_items WHERE menu_id = :menuId")
    int getMenuItemCartCounts(int menuId);

    @Insert
    void insertAll(DineInCartItem... items);

    @Delete
    void delete(DineInCartItem item);
}
