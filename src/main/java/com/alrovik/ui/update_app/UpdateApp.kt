/*
 * Shows an update prompt screen that, when its text is clicked, opens the app's store listing
 * through whichever activity handles ACTION_VIEW, with its view model talking back through
 * WelcomeNavigator.
 */
package com.alrovik.ui.update_app

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.viewModels
import com.alrovik.R
import com.alrovik.databinding.FragmentUpdateAppBinding
import com.alrovik.ui.base.BaseFragment
import com.alrovik.ui.welcome.WelcomeNavigator
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseFragment::class)
class UpdateApp: Hilt_UpdateApp<FragmentUpdateAppBinding?, UpdateAppViewModel?>(),WelcomeNavigator{

  private val updateAppViewModel: UpdateAppViewModel by viewModels()

  override fun getViewModel(): UpdateAppViewModel
      {
        // Sets this fragment as the view model's navigator on every call, so the view model keeps
        // a reference back to this screen.
        updateAppViewModel.navigator = this
        return updateAppViewModel
      }
  override fun getBindingVariable(): Int = 51
  override fun getLayoutId(): Int = R.layout.fragment_update_app
  override fun setupUI() {
  }

  override fun setupObserver() {
  }

  override fun onTextClicked() {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.storefront")
    startActivity(intent)
  }
}
