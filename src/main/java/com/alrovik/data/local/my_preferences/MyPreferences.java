/*
 * Keeps the app's user, restaurant, dine-in and cart-related state in one private
 * SharedPreferences file. Objects go through put and get, which store them as Gson JSON strings
 * under fixed keys, while flags and plain strings such as the token, QR code, device id and last
 * order id are written directly. Every write uses apply, so the in-memory value changes at once
 * and the disk write follows in the background. Getters return null or false when nothing has been
 * saved yet, so callers must cope with a first run.
 */
package com.alrovik.data.local.my_preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.alrovik.data.model.Address;
import com.alrovik.data.model.BusinessRestaurant;
import com.alrovik.data.model.ButtonStates;
import com.alrovik.data.model.DineinSiteSettings;
import com.alrovik.data.model.PaymentMethod;
import com.alrovik.data.model.Postcode;
import com.alrovik.data.model.Referral;
import com.alrovik.data.model.RestaurantGallery;
import com.alrovik.data.model.Rewards;
import com.alrovik.data.model.SiteSettings;
import com.alrovik.data.model.TablesStatuses;
import com.alrovik.data.model.UserDetails;
import com.alrovik.data.model.UsersList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The app's stored state (SharedPreferences, objects as JSON). Java, so that callers may read
 * `referral` or `getReferral()` alike.
 */
public class MyPreferences {

    /**
     * These strings are the stored keys; renaming one leaves values saved under the old key
     * unread.
     */
    private static final String USER = "logged_in_user";
    private static final String RESTAURANT = "current_restaurant";
    private static final String SITE_SETTINGS = "site_settings";
    private static final String REFERRAL = "referral";
    private static final String REWARDS = "reward_point";
    private static final String BUTTON_STATES = "button_states";
    private static final String GALLERY = "gallery";
    private static final String POSTCODE = "current_postcode";
    private static final String WELCOMED = "is_welcomed";
    private static final String POSTCODE_SKIPPED = "postcode_skipped";
    private static final String LOGIN_SKIPPED = "login_skipped";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String DINEIN_RESTAURANT = "current_dinein_restaurant";
    private static final String QR_CODE = "dinein_qr_code";
    private static final String DINEIN_SITE_SETTINGS = "dinein_site_settings";
    private static final String DINEIN_PAYMENT_METHODS = "dinein_payment_methods";
    private static final String DINEIN_TABLES_STATUS = "dinein_tables_status";
    private static final String DINEIN_USER = "dinein_user";
    private static final String DEVICE_ID = "device_id";
    private static final String ORDER_RESTAURANT = "order_restaurant";
    private static final String LAST_ORDER_ID = "last_order_id";
    private static final String DEFAULT_PAYMENT_METHOD = "default_payment_method";
    private static final String ADDRESS = "current_address";

    private final SharedPreferences preferences;
    /**
     * Gson matches JSON to fields by name, so a field renamed in a model class comes back at its
     * default from older stored JSON.
     */
    private final Gson gson = new Gson();

    public MyPreferences(Context context) {
        // Every instance opens the same named file, so a value written through one instance is
        // read by any other.
        preferences = context.getSharedPreferences("alrovik_preferences", Context.MODE_PRIVATE);
    }

    /**
     * For a null value putString with null removes the key, so the matching getter returns null
     * again.
     */
    private void put(String key, Object value) {
        preferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /**
     * A missing key gives null; the Type parameter lets list keys pass a full generic type.
     */
    private <T> T get(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public UserDetails getLoggedInUserDetails() {
        return get(USER, UserDetails.class);
    }

    public void saveLoggedInUserDetails(UserDetails user) {
        put(USER, user);
    }

    public BusinessRestaurant getCurrentRestaurantDetail() {
        return get(RESTAURANT, BusinessRestaurant.class);
    }

    public void saveCurrentRestaurant(BusinessRestaurant restaurant) {
        put(RESTAURANT, restaurant);
    }

    public SiteSettings getSiteSettings() {
        return get(SITE_SETTINGS, SiteSettings.class);
    }

    public void saveSiteSettings(SiteSettings siteSettings) {
        put(SITE_SETTINGS, siteSettings);
    }

    public Referral getReferral() {
        return get(REFERRAL, Referral.class);
    }

    public void saveReferral(Referral referral) {
        put(REFERRAL, referral);
    }

    public Rewards getRewardPoint() {
        return get(REWARDS, Rewards.class);
    }

    public void saveRewardPoint(Rewards rewards) {
        put(REWARDS, rewards);
    }

    public ButtonStates getButtonStates() {
        return get(BUTTON_STATES, ButtonStates.class);
    }

    public void saveButtonStates(ButtonStates buttonStates) {
        put(BUTTON_STATES, buttonStates);
    }

    public ArrayList<RestaurantGallery> getGallery() {
        // The TypeToken subclass keeps ArrayList<RestaurantGallery> at runtime; a raw ArrayList
        // type would give Gson maps instead of gallery objects.
        return get(GALLERY, new TypeToken<ArrayList<RestaurantGallery>>() { }.getType());
    }

    public void saveGallery(ArrayList<RestaurantGallery> gallery) {
        put(GALLERY, gallery);
    }

    public Postcode getCurrentPostcode() {
        return get(POSTCODE, Postcode.class);
    }

    public void saveCurrentPostcode(Postcode postcode) {
        put(POSTCODE, postcode);
    }

    /**
     * False until setWelcomed(true) has been called.
     */
    public boolean isWelcomed() {
        return preferences.getBoolean(WELCOMED, false);
    }

    public void setWelcomed(boolean welcomed) {
        preferences.edit().putBoolean(WELCOMED, welcomed).apply();
    }

    public boolean isPostcodeSkipped() {
        return preferences.getBoolean(POSTCODE_SKIPPED, false);
    }

    public void setPostcodeSkipped(boolean skipped) {
        preferences.edit().putBoolean(POSTCODE_SKIPPED, skipped).apply();
    }

    /**
     * Same effect as setPostcodeSkipped; both write the POSTCODE_SKIPPED flag.
     */
    public void postcodeSkipped(boolean skipped) {
        setPostcodeSkipped(skipped);
    }

    public boolean isLoginSkipped() {
        return preferences.getBoolean(LOGIN_SKIPPED, false);
    }

    public void setLoginSkipped(boolean skipped) {
        preferences.edit().putBoolean(LOGIN_SKIPPED, skipped).apply();
    }

    /** Login's name for {@link #setLoginSkipped}. */
    public void login_skipped(boolean skipped) {
        setLoginSkipped(skipped);
    }

    @Nullable
    public String getUserFCMToken() {
        // Null until setUserFCMToken stores a token; passing null later removes it again.
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setUserFCMToken(String token) {
        preferences.edit().putString(FCM_TOKEN, token).apply();
    }

    public PaymentMethod getDefaultPaymentMethod() {
        // Kept under its own key, apart from the dine-in list of payment methods.
        return get(DEFAULT_PAYMENT_METHOD, PaymentMethod.class);
    }

    public void saveDefaultPaymentMethod(PaymentMethod paymentMethod) {
        put(DEFAULT_PAYMENT_METHOD, paymentMethod);
    }

    public Address getCurrentAddress() {
        return get(ADDRESS, Address.class);
    }

    public void saveCurrentAddress(Address address) {
        put(ADDRESS, address);
    }

    /** Forgets the signed-in user; the restaurant and the welcome stay. */
    public void logout() {
        // Removing LOGIN_SKIPPED makes isLoginSkipped false again; the postcode, address, cart
        // restaurant, dine-in values and device id are also left in place.
        preferences.edit().remove(USER).remove(LOGIN_SKIPPED).apply();
    }

    // dine-in: the restaurant of the scanned code, the code, and its EPOS settings

    public BusinessRestaurant getCurrentDineInRestaurantDetail() {
        return get(DINEIN_RESTAURANT, BusinessRestaurant.class);
    }

    public void saveCurrentDineinRestaurant(BusinessRestaurant restaurant) {
        put(DINEIN_RESTAURANT, restaurant);
    }

    /** The id of the dine-in restaurant, as the dine-in menu's arguments carry it. */
    @Nullable
    public String getCurrentRestaurantId() {
        // Reads the dine-in key, not the delivery restaurant saved by saveCurrentRestaurant.
        BusinessRestaurant restaurant = getCurrentDineInRestaurantDetail();
        // A saved id of 42 gives "42"; null when no dine-in restaurant is saved.
        return restaurant == null ? null : String.valueOf(restaurant.getId());
    }

    @Nullable
    public String getQrCode() {
        return preferences.getString(QR_CODE, null);
    }

    public void saveQrCode(String qrCode) {
        preferences.edit().putString(QR_CODE, qrCode).apply();
    }

    public ArrayList<DineinSiteSettings> getDineinSiteSettings() {
        // Null when nothing was saved, not an empty list; the other list getters behave the same.
        return get(DINEIN_SITE_SETTINGS, new TypeToken<ArrayList<DineinSiteSettings>>() { }.getType());
    }

    public void saveDineinSiteSettings(ArrayList<DineinSiteSettings> settings) {
        put(DINEIN_SITE_SETTINGS, settings);
    }

    public ArrayList<PaymentMethod> getDineinPaymentMethods() {
        return get(DINEIN_PAYMENT_METHODS, new TypeToken<ArrayList<PaymentMethod>>() { }.getType());
    }

    public void saveDineinPaymentMethods(ArrayList<PaymentMethod> methods) {
        put(DINEIN_PAYMENT_METHODS, methods);
    }

    public ArrayList<TablesStatuses> getDineinTablesStatus() {
        return get(DINEIN_TABLES_STATUS, new TypeToken<ArrayList<TablesStatuses>>() { }.getType());
    }

    public void saveDineinTablesStatus(ArrayList<TablesStatuses> statuses) {
        put(DINEIN_TABLES_STATUS, statuses);
    }

    /** The EPOS user that dine-in order lines are recorded under. */
    public UsersList getDineinUser() {
        return get(DINEIN_USER, UsersList.class);
    }

    public void saveDineinUser(UsersList user) {
        put(DINEIN_USER, user);
    }

    /** This install's id (made on first use), sent with dine-in orders. */
    public String deviceId() {
        // The first call makes a random UUID and stores it; because apply updates memory at once,
        // every later call returns that same string.
        String id = preferences.getString(DEVICE_ID, null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, id).apply();
        }
        return id;
    }

    /** The restaurant the delivery cart's lines were added from. */
    public BusinessRestaurant getOrderRestaurantDetail() {
        return get(ORDER_RESTAURANT, BusinessRestaurant.class);
    }

    public void saveOrderRestaurantDetail(BusinessRestaurant restaurant) {
        put(ORDER_RESTAURANT, restaurant);
    }

    public void deleteOrderRestaurant() {
        // After this, getOrderRestaurantDetail returns null until saveOrderRestaurantDetail runs
        // again.
        preferences.edit().remove(ORDER_RESTAURANT).apply();
    }

    /** The id of the order placed last from the cart, until home sees it in the order list. */
    public String getLastOrderId() {
        return preferences.getString(LAST_ORDER_ID, null);
    }

    public void setLastOrderId(String orderId) {
        // Stored as the plain string given, not as JSON; null removes the key.
        preferences.edit().putString(LAST_ORDER_ID, orderId).apply();
    }

    public void clearLastOrderID() {
        // Same effect as setLastOrderId(null), after which getLastOrderId returns null.
        preferences.edit().remove(LAST_ORDER_ID).apply();
    }
}
