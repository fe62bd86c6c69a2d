package com.alrovik.ui.cart

import com.alrovik.data.model.CartItem

// A cart line under the other names and positions the cart's pieces read it by: its add-on text
// (addon_name) and add-on names, restaurant id, name, price and total; and by position
// (1 line id, 2 size id, 3 menu id, 4 restaurant id, 5 name, 6 size, 7 add-on, 8 price, 9 sub add-ons, 10 add-on price, 11 quantity, 12 total).

internal val CartItem.addons_name get() = addon_name
/**
 * Always null, so component9 is null too.
 */
internal val CartItem.subaddons_name: String? get() = null
internal val CartItem.restaurant_id get() = res_id
internal val CartItem.total_price get() = total

/**
 * Same fields as above under a second spelling; both resolve to identical values.
 */
internal val CartItem.restaurantId get() = res_id
internal val CartItem.name get() = menu_name
internal val CartItem.price get() = menu_price
internal val CartItem.totalPrice get() = total

/**
 * Positions follow the header list. Any `val (a, b, …) = item` depends on this order, so
 * renumbering changes what every destructuring gets.
 */
internal operator fun CartItem.component1() = cartItemId
internal operator fun CartItem.component2() = id
internal operator fun CartItem.component3() = menu_id
internal operator fun CartItem.component4() = res_id
internal operator fun CartItem.component5() = menu_name
internal operator fun CartItem.component6() = menu_size
internal operator fun CartItem.component7() = addons_name
internal operator fun CartItem.component8() = menu_price
internal operator fun CartItem.component9() = subaddons_name
internal operator fun CartItem.component10() = addon_price
internal operator fun CartItem.component11() = quantity
internal operator fun CartItem.component12() = total
