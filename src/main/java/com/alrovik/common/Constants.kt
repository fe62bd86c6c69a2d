/*
 * Shared broadcast action names and integer request codes, read as Constants.X; CART_UPDATE is the
 * action notifyCartCount sends, and all eight integer codes differ, so callbacks can tell requests
 * apart.
 */
package com.alrovik.common

class Constants {
    companion object {
        const val CART_UPDATE = "cart_update"
        const val CHAT_COUNT_UPDATE = "chat_count_update"
        const val TOAST_UPDATE = "toast_update"
        const val CODE_MESSAGE = 101
        const val CODE_NO_INTERNET = 404
        const val CODE_REFRESH = 102
        const val CODE_GOOGLE_LOGIN = 103
        const val CODE_IMAGE_PICKER = 104
        const val CODE_CAMERA_PICKER = 105
        const val PERMISSION_CODE_LOCATION = 201
        const val PERMISSION_CODE_STORAGE = 202
    }
}
