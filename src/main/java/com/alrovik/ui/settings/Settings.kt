/*
 * A settings screen that lists help, about, feedback, notifications, logout and delete-account
 * entries, and hides the account entries when no logged-in user is stored in preferences. The
 * navigator callbacks route taps through the navigation graph, sending the user to login where a
 * destination needs an account. Logout and deletion both ask for confirmation in a custom dialog
 * first. Deletion runs in two steps: the view model clears the online cart, that result's observer
 * asks for account deletion, and a successful deletion logs the user out.
 */
package com.alrovik.ui.settings

import android.content.Context.LAYOUT_INFLATER_SERVICE
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieAnimationView
import com.alrovik.R
import com.alrovik.data.local.data_source.Status
import com.alrovik.databinding.FragmentSettingBinding
import com.alrovik.ui.base.Application
import com.alrovik.ui.base.BaseFragment
import com.alrovik.utils.showToast
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class Settings : Hilt_Settings<FragmentSettingBinding, SettingsViewModel>(), SettingsNavigator {

    private val settingsViewModel: SettingsViewModel by viewModels()

    /**
     * Gets view model.
     *
     * @return the view model
     */
    override fun getViewModel(): SettingsViewModel {
        // The navigator is attached every time the base class asks for the view model, so the view
        // model's callbacks always reach this fragment.
        settingsViewModel.setNavigator(this)
        return settingsViewModel
    }

    /**
     * Gets binding variable.
     *
     * @return the binding variable
     */
    override fun getBindingVariable(): Int {
        return 42
    }

    /**
     * Gets layout id.
     *
     * @return the layout id
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_setting
    }

    /**
     * Setup UI.
     */
    override fun setupUI() {
        // Help and feedback disable themselves when tapped, so each setupUI call makes them
        // clickable again.
        viewDataBinding!!.llHelp.isEnabled = true
        viewDataBinding!!.llFeedback.isEnabled = true
        viewDataBinding!!.included.tvScreenTitle.visibility = View.VISIBLE
        viewDataBinding!!.included.tvScreenTitle.text = "Settings"
        viewDataBinding!!.tvAppVersion.text = "App Version 2.4"
        // Feedback, logout and delete only apply to a signed-in user. GONE removes them from the
        // layout instead of leaving empty space.
        if (myPreferences.loggedInUserDetails != null) {
            viewDataBinding!!.llFeedback.visibility = View.VISIBLE
            viewDataBinding!!.llLogout.visibility = View.VISIBLE
            viewDataBinding!!.llDeleteAccount.visibility = View.VISIBLE
        } else {
            viewDataBinding!!.llFeedback.visibility = View.GONE
            viewDataBinding!!.llLogout.visibility = View.GONE
            viewDataBinding!!.llDeleteAccount.visibility = View.GONE
        }
    }

    /**
     * Setup observer.
     */
    override fun setupObserver() {
        // Step one of deletion. Once cart clearing finishes, account deletion goes ahead either
        // way. Loading and other statuses fall through to the empty branch.
        settingsViewModel.lvDeleteCartOnline.observe(this) { booleanResource ->
            when (booleanResource.status) {
                Status.SUCCESS -> {
                    deleteAccount()
                }
                Status.ERROR -> {
                    // The account is deleted even if clearing the online cart failed
                    deleteAccount()
                    showToast(booleanResource.message, requireActivity())
                }
                else -> {}
            }
        }
        // Step two of deletion. On success the session is ended through Application.logout. If
        // logout throws, the exception is only printed and no message is shown.
        settingsViewModel.lvDeleteAccount.observe(this) { booleanResource ->
            when (booleanResource.status) {
                Status.SUCCESS -> {
                    try {
                        Application.logout(activity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Status.ERROR -> showToast(booleanResource.message, requireActivity())
                else -> {}
            }
        }
    }

    private fun doLogout() {
        try {
            Application.logout(activity)
            // The toast appears only when logout returned without throwing.
            showToast("Logout successfully", requireActivity())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNotificationClicked() {
        try {
            // Notifications need a signed-in user, so a missing user goes to login instead. Any
            // navigation exception is silently dropped.
            if (myPreferences.loggedInUserDetails == null) {
                findNavController().navigate(SettingsDirections.actionSettingToLogin())
            } else {
                findNavController().navigate(SettingsDirections.actionSettingToNotification())
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onHelpClick() {
        try {
            // The row is disabled before navigating, so a second quick tap finds it disabled and
            // does nothing rather than navigating twice.
            if (viewDataBinding!!.llHelp.isEnabled) {
                viewDataBinding!!.llHelp.isEnabled = false
                if (myPreferences.loggedInUserDetails == null) {
                    findNavController().navigate(SettingsDirections.actionSettingToLogin())
                } else {
                    findNavController().navigate(SettingsDirections.actionSettingToHelp())
                }
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onAboutClick() {
        try {
            findNavController().navigate(SettingsDirections.actionSettingToAbout())
        } catch (ignored: Exception) {
        }
    }

    override fun onFeedbackClick() {
        try {
            // The same single-tap guard as help; failures here are printed rather than ignored.
            if (viewDataBinding!!.llFeedback.isEnabled) {
                viewDataBinding!!.llFeedback.isEnabled = false
                findNavController().navigate(SettingsDirections.actionSettingToFeedback())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLogoutClick() {
        // askForLogout compares purposes ignoring case. "Logout" falls into the logout branch
        // because it is not "delete_account".
        askForLogout("Logout")
    }

    override fun onDeleteClick() {
        // "Delete_account" matches "delete_account" because the comparison ignores case.
        askForLogout("Delete_account")
    }

    private fun askForLogout(purpose: String) {
        val alertDialog = AlertDialog.Builder(requireActivity()).create()
        // The transparent window background lets the inflated layout's own background shape show
        // instead of the default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val inflater = requireActivity().getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_logout, null)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        val tvInfo = dialogView.findViewById<TextView>(R.id.tvInfo)
        val animationView = dialogView.findViewById<LottieAnimationView>(R.id.animation_view)
        // The purpose chooses both the animation and the prompt text, and the confirm handler
        // checks it again.
        if (purpose.equals("delete_account", ignoreCase = true)) {
            animationView.setAnimation(R.raw.delete_account)
            tvInfo.text = "Are you sure you want to delete your account?"
        } else {
            animationView.setAnimation(R.raw.logout_animation)
            tvInfo.text = "Are you sure you want to logout?"
        }
        tvConfirm.setOnClickListener {
            // The dialog is dismissed before the action runs, so it is gone before logout or
            // deletion begins.
            alertDialog.dismiss()
            if (purpose.equals("delete_account", ignoreCase = true)) {
                deleteCartOnline()
            } else {
                doLogout()
            }
        }
        tvCancel.setOnClickListener { alertDialog.dismiss() }
        alertDialog.setView(dialogView)
        // Back presses and outside touches cannot close the dialog; only cancel or confirm can.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun deleteAccount() {
        // The stored user's id is passed to the view model as text.
        settingsViewModel.executeDeleteAccount(myPreferences.loggedInUserDetails?.id.toString())
    }

    private fun deleteCartOnline() {
        // This only starts step one. The outcome arrives through the lvDeleteCartOnline observer
        // in setupObserver.
        settingsViewModel.executeDeleteCartOnline()
    }
}
