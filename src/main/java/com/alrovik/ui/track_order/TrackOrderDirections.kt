/*
 * Holds the one action from order tracking back to home, with no arguments.
 */
package com.alrovik.ui.track_order

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class TrackOrderDirections private constructor() {
    companion object {
        fun actionTrackToHome(): NavDirections = ActionOnlyNavDirections(R.id.action_track_to_home)
    }
}
