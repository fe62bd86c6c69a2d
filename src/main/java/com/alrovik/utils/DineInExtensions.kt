package com.alrovik.utils

import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.ui.base.Application

/** The dine-in restaurant's EPOS setting named by this key, or null. */
fun String.findSetting(): DineinSiteSettings? = Application.dineinSiteSettings.firstOrNull { it.key == this }

/** The price of a dine-in item for this quantity ("1".calculatedProductPrice(menu) = its unit price). */
fun String.calculatedProductPrice(menu: com.alrovik.data.model.DineInMenu): Float = (toIntOrNull() ?: 1) * menu.price
