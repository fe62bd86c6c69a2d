package com.alrovik.data.model

import java.io.Serializable

/** A dine-in menu item. */
class DineInMenu : Serializable {
    var id: Int = 0
    var name: String? = null
    var description: String? = null
    var image_url: String? = null
    var price: Float = 0f
    var showImage: Boolean = false
}
