/*
 * Plain holder of one cart line for the server, with every value, prices and quantity included,
 * kept as a String. The fields are private and reached through the getter and setter pairs;
 * nothing is computed or checked here, so a field never set stays null.
 */
package com.alrovik.data.model;

/**
 * One cart line as the server takes it (all strings). Java, so callers may write
 * `cart.menu_id = …` or `cart.setMenu_id(…)` alike.
 */
public class Cart {
    private String menu_id;
    private String menu_name;
    private String menu_price;
    private String menu_description;
    private String quantity;
    private String restaurant_id;
    /**
     * Not derived from menu_price and quantity: for "4.50" and "2" the caller must set a total
     * such as "9.00" itself.
     */
    private String total_price;
    private String subaddons_name;

    public String getMenu_id() { return menu_id; }
    public void setMenu_id(String menu_id) { this.menu_id = menu_id; }
    public String getMenu_name() { return menu_name; }
    public void setMenu_name(String menu_name) { this.menu_name = menu_name; }
    public String getMenu_price() { return menu_price; }
    public void setMenu_price(String menu_price) { this.menu_price = menu_price; }
    public String getMenu_description() { return menu_description; }
    public void setMenu_description(String menu_description) { this.menu_description = menu_description; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getRestaurant_id() { return restaurant_id; }
    public void setRestaurant_id(String restaurant_id) { this.restaurant_id = restaurant_id; }
    public String getTotal_price() { return total_price; }
    public void setTotal_price(String total_price) { this.total_price = total_price; }
    public String getSubaddons_name() { return subaddons_name; }
    public void setSubaddons_name(String subaddons_name) { this.subaddons_name = subaddons_name; }
}
