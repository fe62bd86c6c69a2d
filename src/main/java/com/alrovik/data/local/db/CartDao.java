package com.alrovik.data.local.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.alrovik.data.model.CartItem;
import com.alrovik.data.model.CartSummary;

/** The delivery cart. Java, so callers may read `cartSummary` or `getCartSummary()` alike. */
@Dao
public interface CartDao {

    @Query("SELECT IFNULL(SUM(quantity), 0) AS items, IFNULL(SUM(total), 0) AS total FROM cart_items")
    CartSummary getCartSummary();

    @Insert
    void insertAll(CartItem... items);
}
