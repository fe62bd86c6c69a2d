package com.alrovik.data.local.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.alrovik.data.model.CartItem;
import com.alrovik.data.model.CartSummary;

import java.util.List;

/** The delivery cart. Java, so callers may read `cartSummary` or `getCartSummary()` alike. */
@Dao
public interface CartDao {

    /**
     * IFNULL makes an empty cart read as 0 items and 0 total rather than nulls.
     */
    @Query("SELECT IFNULL(SUM(quantity), 0) AS items, IFNULL(SUM(total), 0) AS total FROM cart_items")
    CartSummary getCartSummary();

    /** The cart's lines in the order they were added. */
    @Query("SELECT * FROM cart_items ORDER BY cartItemId")
    List<CartItem> getAll();

    /**
     * Null when no line has this id.
     */
    @Query("SELECT * FROM cart_items WHERE cartItemId = :cartItemId")
    CartItem getCartItem(int cartItemId);

    /** The restaurant the cart's lines belong to, 0 when the cart is empty. */
    @Query("SELECT IFNULL((SELECT res_id FROM cart_items LIMIT 1), 0)")
    int getRestaurantId();

    /** The line of an item in a size (an empty or missing size matches either). */
    @Query("SELECT * FROM cart_items WHERE menu_id = :menuId AND IFNULL(menu_size, '') = IFNULL(:menuSize, '') LIMIT 1")
    CartItem getCartMenuItem(int menuId, String menuSize);

    /** The line of an item with add-ons whose add-on text names [addonName], or without add-ons in that size. */
    @Query("SELECT * FROM cart_items WHERE menu_id = :menuId AND ((IFNULL(addon_name, '') <> '' AND addon_name LIKE '%' || :addonName || '%') OR (IFNULL(addon_name, '') = '' AND menu_size = :addonName)) LIMIT 1")
    CartItem getCartAddonMenuItem(int menuId, String addonName);

    /** How many of an item the cart holds, over all its lines. */
    @Query("SELECT IFNULL(SUM(quantity), 0) FROM cart_items WHERE menu_id = :menuId")
    int getMenuItemCartCounts(int menuId);

    /**
     * Leave cartItemId at 0 so Room generates it; inserting a line whose id already exists fails
     * with a conflict.
     */
    @Insert
    void insertAll(CartItem... items);

    @Update
    void update(CartItem item);

    /**
     * Matches by the primary key cartItemId only; the other fields are ignored.
     */
    @Delete
    void delete(CartItem item);

    /** Empties the cart. */
    @Query("DELETE FROM cart_items")
    void nukeTable();
}
