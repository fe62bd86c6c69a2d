package com.alrovik.ui.cart

import com.alrovik.data.model.CartItem

// A cart line under the other names and positions the cart's pieces read it by: its add-on text
// (addon_name) and add-on names, restaurant id, price, quantity and total; and by position
// (3 menu id, 4 restaurant id, 5 name, 7 add-on, 8 price, 9 sub add-ons, 11 quantity, 12 total).

internal val CartItem.addons_name: String? get() = addon_name
internal val CartItem.subaddons_name: String? get() = null
internal val CartItem.restaurant_id: Int get() = res_id
internal val CartItem.total_price: Float get() = total

internal val CartItem.restaurantId: Int get() = res_id
internal val CartItem.name: String? get() = menu_name
internal val CartItem.price: Float get() = menu_price
internal val CartItem.totalPrice: Float get() = total
internal val CartItem.menuTotal: Int get() = quantity
internal val CartItem.description: String? get() = menu_size
internal val CartItem.addonCatJSON: String? get() = addons_name
internal val CartItem.addonItemJSONArray: String? get() = subaddons_name

internal operator fun CartItem.component3(): Int = menu_id
internal operator fun CartItem.component4(): Int = res_id
internal operator fun CartItem.component5(): String? = menu_name
internal operator fun CartItem.component7(): String? = addons_name
internal operator fun CartItem.component8(): Float = menu_price
internal operator fun CartItem.component9(): String? = subaddons_name
internal operator fun CartItem.component11(): Int = quantity
internal operator fun CartItem.component12(): Float = total
