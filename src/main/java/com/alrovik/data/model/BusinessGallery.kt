/*
 * Gallery settings of a business: visibility flags for images and videos, a version number, and
 * lists of image URLs and video links.
 */
package com.alrovik.data.model

data class BusinessGallery(
    var gallery_image_visible: Boolean = false,
    var gallery_video_visible: Boolean = false,
    var android_restaurant_app_version: Float = 0f,
    var images: List<GalleryImage>? = null,
    var videos: List<GalleryVideo>? = null
)

data class GalleryImage(var image_url: String? = null)

data class GalleryVideo(var link: String? = null)
