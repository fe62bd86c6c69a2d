package com.alrovik.utils

import com.alrovik.data.model.DineinSiteSettings
import com.alrovik.ui.base.Application

/** The dine-in restaurant's EPOS setting named by this key, or null. */
fun String.findSetting(): DineinSiteSettings? = Application.dineinSiteSettings.firstOrNull { it.key == this }
