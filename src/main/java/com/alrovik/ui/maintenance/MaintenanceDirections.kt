/*
 * Builds argument-free navigation actions from the maintenance screen to update or splash; the
 * private constructor leaves only these companion factories.
 */
package com.alrovik.ui.maintenance

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.alrovik.R

class MaintenanceDirections private constructor() {
    companion object {
        fun actionMaintenanceToUpdate(): NavDirections = ActionOnlyNavDirections(R.id.action_maintenance_to_update)
        fun actionMaintenanceToSplash(): NavDirections = ActionOnlyNavDirections(R.id.action_maintenance_to_splash)
    }
}
