package com.alrovik.data.model

/**
 * A chat message (support or restaurant chat). admin 0 = the user, 1 = the other side; is_attach
 * 0 = text, 1 = image, 2 = voice note (image_url then holds the file's address). id 0 = built here.
 */
class Message(
    var id: Int = 0,
    var message: String? = null,
    var user_id: Int? = null,
    var admin: Int = 0,
    var is_attach: Int = 0,
    var image_url: String? = null,
    var created: String? = null,
    var order_help: Boolean = false
) {
    /**
     * Builds a local text message: id 0, is_attach 0, created null.
     */
    constructor(message: String?, userId: Int, admin: Int) :
        this(message = message, user_id = userId, admin = admin)

    constructor(message: String?, userId: Int, admin: Int, created: String) :
        this(message = message, user_id = userId, admin = admin, created = created)

    /**
     * The only constructor that sets order_help; the others leave it false.
     */
    constructor(orderHelp: Boolean, message: String?, userId: Int, admin: Int, created: String) :
        this(message = message, user_id = userId, admin = admin, created = created, order_help = orderHelp)
}
