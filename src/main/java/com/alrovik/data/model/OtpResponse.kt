package com.alrovik.data.model

/** The server's answer to forgot password and to the e-mail code check: the account's id. */
class OtpResponse {
    /**
     * The account id as a string, null if the answer has none.
     */
    var id: String? = null
}
