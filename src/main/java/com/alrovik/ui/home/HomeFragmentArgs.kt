/*
 * Reads the home screen's optional arguments from a Bundle. Every field has a default, so an empty
 * Bundle yields nulls and false flags. The field names resId, res_name, isFromRecorder and
 * is_dinein are also the Bundle keys.
 */
package com.alrovik.ui.home

import android.os.Bundle
import androidx.navigation.NavArgs

data class HomeFragmentArgs(
    val resId: String? = null,
    val res_name: String? = null,
    val isFromRecorder: Boolean = false,
    val is_dinein: Boolean = false
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): HomeFragmentArgs {
            bundle.classLoader = HomeFragmentArgs::class.java.classLoader
            return HomeFragmentArgs(
                bundle.getString("resId"),
                bundle.getString("res_name"),
                bundle.getBoolean("isFromRecorder", false),
                bundle.getBoolean("is_dinein", false)
            )
        }
    }
}
