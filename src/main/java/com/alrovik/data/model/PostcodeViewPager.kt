package com.alrovik.data.model

/** One page of the postcode screen's intro pager. */
class PostcodeViewPager {
    /**
     * image is an Int, not an image address.
     */
    var image: Int = 0
    var title: String? = null
    var subtitle: String? = null
}
