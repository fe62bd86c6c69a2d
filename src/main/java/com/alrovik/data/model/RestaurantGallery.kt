/*
 * One gallery entry; isVideo, false by default, marks a video url.
 */
package com.alrovik.data.model

data class RestaurantGallery(var isVideo: Boolean = false, var url: String? = null)
