/*
 * Receives the maintenance screen's refresh click from its view model.
 */
package com.alrovik.ui.maintenance

interface MaintenanceNavigator {
    fun btnRefresh()
}
