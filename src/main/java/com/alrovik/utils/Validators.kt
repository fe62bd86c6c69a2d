/*
 * Checks for empty text, counting blanks and the literal "null" as empty, and checks email format
 * after trimming.
 */
package com.alrovik.utils

import android.util.Patterns

object Validators {
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value == null || value.trim().isEmpty() || value == "null"

    @JvmStatic
    fun isEmail(value: String?): Boolean = !isNullOrEmpty(value) && Patterns.EMAIL_ADDRESS.matcher(value!!.trim()).matches()
}
