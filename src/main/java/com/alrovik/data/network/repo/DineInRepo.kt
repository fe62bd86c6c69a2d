/*
 * Forwards the dine-in calls to ApiService through BaseRepo.call. Every method passes a
 * businessId, which picks the restaurant's EPOS, and most list calls also pass an active flag.
 */
package com.alrovik.data.network.repo

import com.alrovik.data.network.ApiService
import javax.inject.Inject

/** The dine-in calls: the restaurant's EPOS (restaurant by code, settings, tables, orders, history). */
class DineInRepo @Inject constructor(private val apiService: ApiService) : BaseRepo() {

    /**
     * The restaurant is looked up by the scanned QR code and the table number, for this user.
     */
    fun callDineinRestaurantDetails(userId: String, qrCode: String, tableNumber: String, businessId: String) =
        call(apiService.getDineinRestaurantDetails(userId, qrCode, tableNumber, businessId))

    /**
     * Settings, payment methods, table status and user data all share the same active and
     * businessId pair.
     */
    fun callDineinSiteSettings(active: String, businessId: String) = call(apiService.getDineinSiteSettings(active, businessId))

    fun callDineinPaymentMethods(active: String, businessId: String) = call(apiService.getDineinPaymentMethods(active, businessId))

    fun callDineinTableStatus(active: String, businessId: String) = call(apiService.getDineinTableStatus(active, businessId))

    fun callDineinUserMini(active: String, businessId: String) = call(apiService.getDineinUserMini(active, businessId))

    /**
     * Categories are filtered by active, parent and dinein.
     */
    fun callDineinCategories(active: String, parent: String, dinein: String, businessId: String) =
        call(apiService.getDineinCategories(active, parent, dinein, businessId))

    /**
     * The menus of one category, with paginate and dinein as sent to the service.
     */
    fun callDineinMenus(categoryId: String, paginate: String, dinein: String, businessId: String) =
        call(apiService.getDineinMenus(categoryId, paginate, dinein, businessId))

    fun callDineinTables(businessId: String) = call(apiService.getDineinTables(businessId))

    /**
     * History is read by both the app user id and the EPOS customer id.
     */
    fun callDineInHistory(userId: String, eposCustomerId: String, businessId: String) =
        call(apiService.getDineInHistory(userId, eposCustomerId, businessId))

    fun callDineInCreatedOrder(orderId: String, businessId: String) = call(apiService.getDineInCreatedOrder(orderId, businessId))

    /**
     * path is passed through to the service together with the body; unlike AddressRepo, the body's
     * null values are not filtered out here.
     */
    fun callSaveDineInOrder(path: String, body: Map<String, String?>, businessId: String) =
        call(apiService.saveDineInOrder(path, body, businessId))
}
