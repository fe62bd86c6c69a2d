/*
 * Shows a maintenance screen whose refresh action re-reads Firebase Remote Config and leaves the
 * screen once maintenance is over. The fragment sets itself as navigator on its view model inside
 * getViewModel, and the refresh action reaches it through btnRefresh. readFirebaseConfig shows a
 * progress bar, fetches and activates remote values, and reads the maintenance flag and a version
 * number. It then navigates to the update screen or the splash screen.
 */
package com.alrovik.ui.maintenance

import android.util.Log
import android.view.View
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.alrovik.R
import com.alrovik.databinding.FragmentMaintenanceBinding
import com.alrovik.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class Maintenance : Hilt_Maintenance<FragmentMaintenanceBinding, MaintenanceViewModel>(), MaintenanceNavigator {

    private val maintenanceViewModel: MaintenanceViewModel by viewModels()
    override fun getBindingVariable(): Int = 25
    override fun getLayoutId(): Int = R.layout.fragment_maintenance
    override fun getViewModel(): MaintenanceViewModel {
        maintenanceViewModel.setNavigator(this)
        return maintenanceViewModel
    }

    override fun setupUI() {

    }

    override fun setupObserver() {

    }

    override fun btnRefresh() {
        readFirebaseConfig()
    }


    private fun readFirebaseConfig() {
        getViewDataBinding()!!.progressMaintenance.visibility = View.VISIBLE
        val remoteConfig = Firebase.remoteConfig
        // An empty builder applies the default settings.
        val configSettings = remoteConfigSettings { }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // A minimum fetch interval of 0 bypasses the cache so each refresh hits the server; the
        // fetched values are activated before they are read, and the listener is scoped to the
        // activity.
        remoteConfig.fetch(0).onSuccessTask { remoteConfig.activate() }.addOnCompleteListener(requireActivity()) { task ->
            if (task.isSuccessful) {
                // Only a successful task hides the progress bar.
                getViewDataBinding()!!.progressMaintenance.visibility = View.GONE
                Log.e("remoteConfig", "remoteConfig " +remoteConfig.getBoolean("is_in_maintenance"))
                // Navigation happens only when maintenance is off and the version value is
                // non-zero; otherwise the user stays here and can refresh again.
                if (!remoteConfig.getBoolean("is_in_maintenance") && remoteConfig.getDouble("app_verion_individual") != 0.0) {
                    // Strictly greater than 6.0 leads to update: 6.5 goes to update, while 6.0 or
                    // 5.0 goes to splash.
                    if (remoteConfig.getDouble("app_verion_individual") > 6.0)  //when update option is required
                        findNavController().navigate(MaintenanceDirections.actionMaintenanceToUpdate())
                    else {
                        findNavController().navigate(MaintenanceDirections.actionMaintenanceToSplash())
                    }
                }
            }
        }
    }

}
