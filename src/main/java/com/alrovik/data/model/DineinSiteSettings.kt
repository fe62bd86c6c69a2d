package com.alrovik.data.model

import java.io.Serializable

/** One setting of the dine-in restaurant's EPOS (banquet_day, banquet_type, product_image_visible …). */
class DineinSiteSettings : Serializable {
    var key: String? = null
    /**
     * Held as text whatever the setting; callers convert it.
     */
    var value: String? = null
}
