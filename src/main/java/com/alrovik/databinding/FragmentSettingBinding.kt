/*
 * Binds the settings screen: a title bar found inside the included view, six clickable rows and
 * the app-version text. For variable 42, each row's click is sent to its own SettingsViewModel
 * handler, one listener per row.
 */
package com.alrovik.databinding

import android.view.View
import android.widget.TextView
import com.alrovik.R
import com.alrovik.ui.settings.SettingsViewModel

class FragmentSettingBinding(root: View) : ViewDataBinding(root) {
    /** The included title bar (layout_screen_title). */
    class Included(val root: View) {
        /**
         * Looked up only within the included view, so the id needs to be unique just inside that
         * subtree.
         */
        val tvScreenTitle: TextView = root.findViewById(R.id.tvScreenTitle)
    }

    val included = Included(root.findViewById(R.id.included))
    val llNotification: View = root.findViewById(R.id.llNotification)
    val llHelp: View = root.findViewById(R.id.llHelp)
    val llAbout: View = root.findViewById(R.id.llAbout)
    val llFeedback: View = root.findViewById(R.id.llFeedback)
    val llLogout: View = root.findViewById(R.id.llLogout)
    val llDeleteAccount: View = root.findViewById(R.id.llDeleteAccount)
    val tvAppVersion: TextView = root.findViewById(R.id.tvAppVersion)

    override fun setVariable(variableId: Int, value: Any?): Boolean {
        if (variableId != 42) return false
        // A null or non-SettingsViewModel value makes the cast throw before any row gets a
        // listener.
        val viewModel = value as SettingsViewModel
        llNotification.setOnClickListener { viewModel.onNotificationClicked() }
        llHelp.setOnClickListener { viewModel.onHelpClick() }
        llAbout.setOnClickListener { viewModel.onAboutClick() }
        llFeedback.setOnClickListener { viewModel.onFeedbackClick() }
        llLogout.setOnClickListener { viewModel.onLogoutClick() }
        llDeleteAccount.setOnClickListener { viewModel.onDeleteClick() }
        return true
    }
}
