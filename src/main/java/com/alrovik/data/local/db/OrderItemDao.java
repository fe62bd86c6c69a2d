package com.alrovik.data.local.db;

import androidx.room.Dao;
import androidx.room.Query;

/** The local copy of dine-in order lines. */
@Dao
public interface OrderItemDao {

    /**
     * Clears the stored lines of every order, not of one.
     */
    @Query("DELETE FROM order_items")
    void nukeTable();
}
