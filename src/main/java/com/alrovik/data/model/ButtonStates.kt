/*
 * Two nullable strings, gallery and video, saved as JSON by MyPreferences.
 */
package com.alrovik.data.model

data class ButtonStates(var gallery: String? = null, var video: String? = null)
