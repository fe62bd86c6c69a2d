package com.alrovik.data.local.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.alrovik.data.model.CartSummary;
import com.alrovik.data.model.DineInCartItem;

import java.util.List;

/** The dine-in cart. Java for the same reason as {@link CartDao}. */
@Dao
public interface DineinCartItemDao {

    /**
     * Same summary as the delivery cart's, over the dine-in table; an empty table gives 0 and 0.
     */
    @Query("SELECT IFNULL(SUM(quantity), 0) AS items, IFNULL(SUM(total), 0) AS total FROM dinein_cart_items")
    CartSummary getCartSummary();

    /**
     * Counts every line of the item, whatever its size or add-ons.
     */
    @Query("SELECT IFNULL(SUM(quantity), 0) FROM dinein_cart_items WHERE menu_id = :menuId")
    int getMenuItemCartCounts(int menuId);

    /** The line of an item without add-ons in a size (an empty or missing size matches either). */
    @Query("SELECT * FROM dinein_cart_items WHERE menu_id = :menuId AND IFNULL(addon_name, '') = '' AND IFNULL(menu_size, '') = IFNULL(:menuSize, '') LIMIT 1")
    DineInCartItem getCartMenuItem(int menuId, String menuSize);

    /** The line of an item with exactly these add-ons/ingredients. */
    @Query("SELECT * FROM dinein_cart_items WHERE menu_id = :menuId AND addon_name = :addonName LIMIT 1")
    DineInCartItem getCartAddonMenuItem(int menuId, String addonName);

    /** The line that holds an EPOS order line. */
    @Query("SELECT * FROM dinein_cart_items WHERE id = :orderItemId LIMIT 1")
    DineInCartItem getDineinCartItemFromOrderItemId(int orderItemId);

    /**
     * Lines come back in the order they were inserted, since cartItemId is assigned upward.
     */
    @Query("SELECT * FROM dinein_cart_items ORDER BY cartItemId")
    List<DineInCartItem> getAll();

    @Insert
    void insertAll(DineInCartItem... items);

    /**
     * REPLACE deletes any row with the same primary key and inserts this one, so it also inserts
     * when no row exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void updateAndReplace(DineInCartItem item);

    /**
     * Changes nothing when no row has this item's key.
     */
    @Update
    void update(DineInCartItem item);

    @Delete
    void delete(DineInCartItem item);

    @Query("DELETE FROM dinein_cart_items")
    void nukeTable();
}
